/*
 * Shows SyncScreen with three cached callbacks: back pops the top entry, the conflict callback
 * pushes the conflict destination, and messages go to showSnackbar with the route's scope and host
 * state. Each callback sits in its own replace group so the composer can match its slot on the
 * next composition. Trace events bracket the body only while tracing runs.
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
import com.lanvolin.feature.sync.SyncScreen
import kotlinx.coroutines.CoroutineScope

internal class SyncRoute(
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
                1084103862,
                changed,
                -1,
                "com.lanvolin.core.navigation.AppNavGraph.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavGraph.kt:292)",
            )
        }
        // Callbacks are kept in the composition so they stay the same across recompositions.
        composer.startReplaceGroup(-1304833325)
        // Rebuilt only when a different controller object arrives; otherwise the stored lambda is
        // returned.
        val onBack = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.popBackStack() }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1304831037)
        // Navigates by the plain "conflict" route string, and each call pushes another entry.
        val onConflict = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.navigate("conflict") }
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-1304828287)
        // The message callback here is an inline lambda that captures the scope and host state. It
        // is rebuilt only when a different scope instance is seen.
        val onShowSnackbar = composer.cache<(String) -> Unit>(composer.changedInstance(scope)) {
            { message -> showSnackbar(scope, snackbarHostState, message) }
        }
        composer.endReplaceGroup()
        SyncScreen(
            onBack = onBack,
            onConflict = onConflict,
            onShowSnackbar = onShowSnackbar,
            modifier = null,
            composer = composer,
            changed = 0,
            defaultMask = 8,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
