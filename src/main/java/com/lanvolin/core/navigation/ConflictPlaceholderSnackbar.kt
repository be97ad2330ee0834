/*
 * Adapts a one-argument message callback onto showSnackbar, passing along the scope and host state
 * it was built with.
 */
package com.lanvolin.core.navigation

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ConflictPlaceholderSnackbar(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : Function1<String, Unit> {
    override fun invoke(message: String) {
        showSnackbar(scope, snackbarHostState, message)
    }
}
