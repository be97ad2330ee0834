/*
 * Renders the conflict screen for one note. The note id is read from the back stack entry's
 * arguments, URL-decoded, and handed to ConflictScreen along with three callbacks cached in the
 * composition. Back pops the top entry, and the editor callback pops down to the editor route.
 * Messages go through a ConflictRouteSnackbar over the route's scope and host state.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.sync.ConflictScreen
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope

internal class ConflictRoute(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry:
            NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -2028630699,
                changed,
                -1,
                "com.lanvolin.core.navigation.AppNavGraph.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavGraph.kt:303)",
            )
        }
        // A missing arguments bundle or key gives an empty string, which decodes to empty.
        // Decoding turns %xx escapes into UTF-8 bytes and + into a space, so "a%2Fb+c" becomes
        // "a/b c". A malformed escape such as "%zz" throws IllegalArgumentException.
        val noteId = URLDecoder.decode(entry.arguments?.getString("noteId").orEmpty(), "UTF-8")
        // Callbacks are kept in the composition so they stay the same across recompositions.
        composer.startReplaceGroup(-1304812077)
        // Recreated only when a different controller object is passed in; otherwise the stored
        // lambda comes back unchanged.
        val onBack = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.popBackStack() }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1304809902)
        // Pops back to the editor entry, which stays on top with its draft. If no such entry is on
        // the stack, nothing is popped.
        val onNavigateToEditor = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.popBackStack("editor/{noteId}", inclusive = false) }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1304806687)
        // A new ConflictRouteSnackbar is built only when changedInstance sees a different scope
        // object; otherwise the earlier one is reused.
        val onShowSnackbar = composer.cache<(String) -> Unit>(composer.changedInstance(scope)) {
            ConflictRouteSnackbar(scope, snackbarHostState)
        }
        composer.endReplaceGroup()
        // The decoded id is read on every composition, so a changed argument on the entry reaches
        // the screen on the next pass.
        ConflictScreen(
            noteId = noteId,
            onBack = onBack,
            onNavigateToEditor = onNavigateToEditor,
            onShowSnackbar = onShowSnackbar,
            modifier = null,
            composer = composer,
            changed = 0,
            defaultMask = 16,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
