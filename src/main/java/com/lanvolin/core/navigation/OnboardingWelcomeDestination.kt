/*
 * Returns the welcome route's content, which ignores its back stack entry and opens the token
 * route when onboarding starts.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.onboarding.OnboardingWelcomeScreen

/**
 * Uses Routes.onboardingToken() defaults, unlike the editor, which passes fromSettings = true.
 */
internal fun onboardingWelcomeDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OnboardingWelcomeScreen(
        onStart = { navController.navigate(Routes.onboardingToken()) },
    )
}
