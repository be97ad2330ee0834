/*
 * Acts as a start gate that shows an empty full-screen box until settings load from AppGraph. It
 * then routes to home if the user is onboarded, or to the welcome step otherwise, and replaces the
 * gate entry.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.AppGraph

internal class SettingsGateContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // collectAsState(null) starts at null, which stands for settings not yet emitted.
        val state by AppGraph.settings.flow.collectAsState(null)
        // Once settings are loaded, leave the gate for home or onboarding and drop the gate from the back stack.
        LaunchedEffect(key1 = state) {
            // A null state is skipped. For example, isOnboarded false selects onboarding/welcome
            // and true selects home.
            state?.let { s ->
                val next = if (s.isOnboarded) "home" else "onboarding/welcome"
                navController.navigate(next) { popUpTo("gate") { inclusive = true} }
            }
        }
        Box(modifier = Modifier.fillMaxSize())
    }
}
