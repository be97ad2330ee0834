/*
 * Adapts the settings screen into a navigation destination. invoke builds remembered callbacks for
 * syncing, replaying onboarding, restarting onboarding and showing snackbars, then passes them to
 * SettingsScreen. The navigation callbacks are keyed on navController and the snackbar callback on
 * scope.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope

internal class SettingsDestination(private val navController: NavHostController, private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Pushes the sync route on top of settings, so going back returns here.
        val onSync = remember(navController) {
            { navController.navigate("sync") }
        }
        // Unlike the two callbacks below, this one keeps the back stack and uses the route built
        // by Routes.onboardingToken.
        val onReplayOnboarding = remember(navController) {
            { navController.navigate(Routes.onboardingToken(true)) }
        }
        // Restarts onboarding with the whole back stack cleared.
        val onOnboarding = remember(navController) {
            {
                ->  navController.navigate("onboarding/welcome") {
                    // popUpTo(0) with inclusive set pops every entry, so nothing is left behind
                    // welcome.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        // Behaves the same as onOnboarding: it clears the whole stack and then opens welcome.
        val onOnboardingAgain = remember(navController) {
            {
                ->  navController.navigate("onboarding/welcome") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        // Unlike on the files screen, the message text here comes from the caller.
        val onShowSnackbar = remember(scope) {
            {
                    message: String ->
                showSnackbar(scope, snackbarHostState, message)
            }
        }
        SettingsScreen(
            onSync = onSync,
            onReplayOnboarding = onReplayOnboarding,
            onOnboarding = onOnboarding,
            onOnboardingAgain = onOnboardingAgain,
            onShowSnackbar = onShowSnackbar,
        )
    }
}
