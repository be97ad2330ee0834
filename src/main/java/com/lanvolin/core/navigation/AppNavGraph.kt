/*
 * Builds the app's single navigation host inside a Scaffold and maps each route string to its
 * screen. AppNavGraph creates one NavHostController, coroutine scope, snackbar state and context,
 * and hands them to the destination factories, so every screen shares one controller and one
 * snackbar host. The current back-stack route decides whether the bottom bar is shown, and tab
 * taps go through NavigateToTabFunction. Navigation starts at "gate"; the onboarding chain ends at
 * "done", which clears the stack and lands on "home".
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppMotion
import com.lanvolin.core.ui.AppBottomNavigation
import com.lanvolin.core.ui.AppSnackbarHost
import com.lanvolin.core.ui.BottomNavItem
import com.lanvolin.feature.home.HomeScreen
import com.lanvolin.feature.onboarding.DoneScreen
import com.lanvolin.feature.onboarding.DownloadScreen

@Composable
fun AppNavGraph() {
    val navController: NavHostController = rememberNavController()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Reading the back stack as state makes AppNavGraph recompose after every navigation, so route
    // and showBottom follow the visible screen.
    val backStackEntry = navController.currentBackStackEntryAsState().value
    // This is the route pattern, such as "reader/{noteId}?anchor={anchor}", not the filled-in
    // path, and it is null before the host has a destination.
    val route = backStackEntry?.destination?.route
    // Only the four tab routes show the bar: on "viewer/{path}" the pattern is not in the set, and
    // a null route also gives false, so the bar hides.
    val showBottom = route in setOf("home", "files", "search", "settings")

    // The inner padding goes to the NavHost so screens are not drawn under the bottom bar; the
    // horizontal slide lambdas receive the full width, so on a 1080-pixel screen 1080 * 0.045
    // gives a 48-pixel offset.
    Scaffold(
        bottomBar = {
            if (showBottom) {
                // Each item route must equal a composable route string exactly, because
                // currentRoute is compared against it to mark the selected tab.
                AppBottomNavigation(
                    items = listOf(
                        BottomNavItem("home", "首页", AppIcons.home),
                        BottomNavItem("files", "笔记", AppIcons.folder),
                        BottomNavItem("search", "搜索", AppIcons.search),
                        BottomNavItem("settings", "设置", AppIcons.sliders)
                    ),
                    currentRoute = route,
                    onTabSelect = NavigateToTabFunction(navController)
                )
            }
        },
        snackbarHost = { AppSnackbarHost(snackbarHostState) },
        containerColor = AppColors.background
    ) { inner ->
        NavHost(
            navController = navController,
            startDestination = "gate",
            modifier = Modifier
                .fillMaxSize()
                .padding(inner),
            enterTransition = {
                fadeIn(tween(200, easing = AppMotion.easeStandard)) +
                    slideInHorizontally(
                        tween(200, easing = AppMotion.easeStandard)
                    ) { (it * 0.045f).toInt() }
            },
            exitTransition = { fadeOut(tween(200)) },
            popEnterTransition = { fadeIn(tween(200)) },
            popExitTransition = {
                fadeOut(tween(200)) +
                    slideOutHorizontally(
                        tween(200, easing = AppMotion.easeStandard)
                    ) { (it * 0.045f).toInt() }
            }
        ) {
            // "gate" is the start destination; it leaves the back stack once it has chosen a screen.
            composable("gate") { SettingsGateContent(navController)(this, it) }
            composable("onboarding/welcome", content = onboardingWelcomeDestination(navController))
            composable(
                "onboarding/token?reentry={reentry}",
                arguments = listOf(
                    navArgument("reentry") {
                        // Because reentry defaults to false, a plain "onboarding/token" resolves,
                        // while "onboarding/token?reentry=true" sets it.
                        type = NavType.BoolType
                        defaultValue = false
                    }
                )
            ) { OnboardingTokenRoute(navController, scope, snackbarHostState)(this, it, currentComposer, 0) }
            composable("onboarding/repo") { OnboardingRepoRoute(navController)(this, it, currentComposer, 0) }
            composable("onboarding/confirm") { OnboardingConfirmRoute(navController)(this, it, currentComposer, 0) }
            // Download pushes "done" on top of itself, so it stays on the stack until done clears
            // it.
            composable("onboarding/download") { DownloadScreen(onDone = { navController.navigate("onboarding/done") }) }
            composable("onboarding/done") {
                // popUpTo(0) with inclusive removes every entry before "home" is pushed, so back
                // from home leaves the app instead of returning to onboarding.
                DoneScreen(onFinish = { navController.navigate("home") { popUpTo(0) { inclusive = true } } })
            }

            // Sync is pushed above home, so back returns to home.
            composable("home") { HomeScreen(onOpenSync = { navController.navigate("sync") }) }
            composable("files") { FilesDestination(navController, scope, snackbarHostState)(this, it) }
            composable("search") { SearchDestination(navController)(this, it) }
            composable("settings") { SettingsDestination(navController, scope, snackbarHostState)(this, it) }
            composable(
                "viewer/{path}",
                arguments = listOf(navArgument("path") { type = NavType.StringType }),
                content = imageViewerDestination(navController)
            )
            composable(
                "reader/{noteId}?anchor={anchor}",
                arguments = listOf(
                    navArgument("noteId") { type = NavType.StringType },
                    navArgument("anchor") {
                        // Anchor is nullable with a null default, so "reader/abc" opens with no
                        // anchor and "reader/abc?anchor=x" passes one.
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }
                ),
                content = readerDestination(navController, context, scope, snackbarHostState)
            )
            composable(
                "editor/{noteId}",
                arguments = listOf(navArgument("noteId") { type = NavType.StringType }),
                content = editorDestination(navController, scope, snackbarHostState)
            )
            composable("sync") { SyncRoute(navController, scope, snackbarHostState)(this, it, currentComposer, 0) }
            composable(
                "conflict/{noteId}",
                arguments = listOf(navArgument("noteId") { type = NavType.StringType })
            ) { ConflictRoute(navController, scope, snackbarHostState)(this, it, currentComposer, 0) }
            // The bare "conflict" route is matched separately from "conflict/{noteId}", so opening
            // a conflict without a note id reaches the placeholder.
            composable("conflict") { ConflictPlaceholderRoute(navController, scope, snackbarHostState)(this, it, currentComposer, 0) }
        }
    }
}
