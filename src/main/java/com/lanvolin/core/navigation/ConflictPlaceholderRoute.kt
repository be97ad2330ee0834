/*
 * Renders the conflict screen without a note: on each composition it builds or reuses three
 * callbacks and passes them to ConflictScreen with a null note id. The back callback and the
 * editor callback both pop the top entry of the navigation stack. The snackbar callback forwards
 * each message through a ConflictPlaceholderSnackbar, which is built over the route's scope and
 * host state. The trace start and end calls bracket the work only while a trace is being recorded.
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
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the controller, scope and host state for as long as the destination lives. Its function
 * shape matches a navigation destination's content: the animated scope, the back stack entry, the
 * composer and the change flags.
 */
internal class ConflictPlaceholderRoute(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -846397964,
                changed,
                -1,
                "com.lanvolin.core.navigation.AppNavGraph.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavGraph.kt:313)",
            )
        }
        // Callbacks are kept in the composition so they stay the same across recompositions.
        composer.startReplaceGroup(-1304799437)
        // cache returns the stored lambda unless changedInstance sees a different controller
        // object. A fresh lambda on every pass would count as a changed argument to
        // ConflictScreen.
        val onBack = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.popBackStack() }
        }
        // Every startReplaceGroup must be closed by endReplaceGroup before the next group opens,
        // or the composer's slots fall out of step.
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1304797293)
        val onNavigateToEditor = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.popBackStack() }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1304795039)
        // A new ConflictPlaceholderSnackbar is built only when the scope object differs from the
        // stored one.
        val onShowSnackbar = composer.cache<(String) -> Unit>(composer.changedInstance(scope)) {
            ConflictPlaceholderSnackbar(scope, snackbarHostState)
        }
        composer.endReplaceGroup()
        ConflictScreen(
            noteId = null,
            onBack = onBack,
            onNavigateToEditor = onNavigateToEditor,
            onShowSnackbar = onShowSnackbar,
            modifier = null,
            composer = composer,
            changed = 6,
            defaultMask = 16,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
