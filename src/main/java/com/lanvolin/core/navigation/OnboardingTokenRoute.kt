/*
 * Shows OnboardingTokenScreen and uses the entry's reentry argument to decide what its onNext
 * does. On reentry it pops back and shows a snackbar message; otherwise it pushes onboarding/repo.
 * The callback is cached in the composition and rebuilt when the flag, the controller or the scope
 * changes. Trace events wrap the body while tracing runs.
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
import com.lanvolin.feature.onboarding.OnboardingTokenScreen
import kotlinx.coroutines.CoroutineScope

internal class OnboardingTokenRoute(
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
                -1631342003,
                changed,
                -1,
                "com.lanvolin.core.navigation.AppNavGraph.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavGraph.kt:156)",
            )
        }
        // A null arguments bundle gives false, and Bundle.getBoolean returns false for a missing
        // key, so the flag is true only when reentry was set to true.
        val isReentry = entry.arguments?.getBoolean("reentry") ?: false
        // The callback is kept in the composition and rebuilt only when its inputs change.
        composer.startReplaceGroup(-1305029210)
        // The keys are joined with or, not ||, so all three changed checks run on every
        // composition. Each check reads a composer slot, and skipping one would shift the slots
        // that follow.
        val onNext = composer.cache<() -> Unit>(
            composer.changed(isReentry) or composer.changedInstance(navController) or composer.changedInstance(scope),
        ) {
            {
                // isReentry is captured when the lambda is built, so the branch is fixed until a
                // changed flag forces a rebuild through the cache key.
                if (isReentry) {
                    navController.popBackStack()
                    showSnackbar(scope, snackbarHostState, "Token 已更新")
                } else {
                    navController.navigate("onboarding/repo")
                }
            }
        }
        composer.endReplaceGroup()
        OnboardingTokenScreen(
            onNext = onNext,
            composer = composer,
            changed = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
