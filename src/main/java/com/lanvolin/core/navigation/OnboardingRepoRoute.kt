/*
 * Shows OnboardingRepoScreen and advances to onboarding/confirm when its onNext callback fires.
 * The callback comes from the composition cache inside a matched replace group, so the screen
 * receives the same lambda until the controller instance changes. Trace events bracket the body
 * only while tracing runs.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.onboarding.OnboardingRepoScreen

internal class OnboardingRepoRoute(
    private val navController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changed: Int,
    ) {
        // The trace key and label tag this body in recorded traces, and traceEventEnd below must
        // run for every start.
        if (isTraceInProgress()) {
            traceEventStart(
                -449109268,
                changed,
                -1,
                "com.lanvolin.core.navigation.AppNavGraph.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavGraph.kt:169)",
            )
        }
        // The callback is kept in the composition and rebuilt only when the controller changes.
        composer.startReplaceGroup(-1305015512)
        // Every call pushes a fresh onboarding/confirm entry, so going back from there returns to
        // this step.
        val onNext = composer.cache<() -> Unit>(composer.changedInstance(navController)) {
            { navController.navigate("onboarding/confirm") }
        }
        composer.endReplaceGroup()
        OnboardingRepoScreen(
            onNext = onNext,
            composer = composer,
            changed = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
