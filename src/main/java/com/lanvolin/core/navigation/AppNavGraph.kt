package com.lanvolin.core.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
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
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppNavGraph() {
    val navController: NavHostController = rememberNavController()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val route = backStackEntry?.destination?.route
    // For routes with arguments, route is the pattern string, such as
    // "reader/{noteId}?anchor={anchor}". Those never match this set, so the bar shows only on the
    // four tab screens. Before the graph is set, route is null, and the bar is hidden.
    val showBottom = route in setOf("home", "files", "search", "settings")

    // Shows the message without a timeout and dismisses it after 1.9 seconds.
    fun showSnackbar(message: String) {
        // The show call suspends until the snackbar goes away, so it runs in a child job while
        // this coroutine waits out the delay and then cancels it.
        scope.launch {
            val job = launch {
                snackbarHostState.showSnackbar(message = message, duration = SnackbarDuration.Indefinite)
            }
            delay(1900L)
            job.cancel()
            snackbarHostState.currentSnackbarData?.dismiss()
        }
    }

    fun openNote(noteId: String, anchor: String? = null) {
        navController.navigate(
            Routes.reader(
                URLEncoder.encode(noteId, "UTF-8"),
                anchor?.let { URLEncoder.encode(it, "UTF-8") }
            )
        )
    }

    fun openViewer(path: String) {
        navController.navigate(Routes.viewer(URLEncoder.encode(path, "UTF-8")))
    }

    fun navigateToTab(route: String) {
        navController.navigate(route) {
            // Tabs pop back to the start destination and save the stack they leave. With single
            // top and restored state, each tab reopens where it was, and reselecting a tab adds no
            // second copy.
            popUpTo(navController.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // NavHost is padded by the scaffold insets so content never sits under the bottom bar. The
    // horizontal slide moves 4.5% of the width, so 1080 px gives 48 px.
    Scaffold(
        bottomBar = {
            if (showBottom) {
                AppBottomNavigation(
                    items = listOf(
                        BottomNavItem("home", "首页", AppIcons.home),
                        BottomNavItem("files", "笔记", AppIcons.folder),
                        BottomNavItem("search", "搜索", AppIcons.search),
                        BottomNavItem("settings", "设置", AppIcons.sliders)
                    ),
                    currentRoute = route,
                    onTabSelect = ::navigateToTab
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
            // "gate" is both the start destination and the popUpTo target for tab switches.
            composable("gate") { GateScreen(navController) }
            composable("onboarding/welcome") { WelcomeScreen(navController) }
            composable(
                "onboarding/token?reentry={reentry}",
                arguments = listOf(
                    navArgument("reentry") {
                        type = NavType.BoolType
                        // The false default makes plain "onboarding/token" a valid route.
                        defaultValue = false
                    }
                )
            ) { TokenScreen(navController, scope, snackbarHostState) }
            composable("onboarding/repo") { RepoScreen(navController) }
            composable("onboarding/confirm") { ConfirmScreen(navController) }
            composable("onboarding/download") { DownloadScreen(navController) }
            composable("onboarding/done") { DoneScreen(navController) }

            composable("home") { HomeScreen(navController) }
            composable("files") { FilesScreen(navController, scope, snackbarHostState) }
            composable("search") { SearchScreen(navController) }
            composable("settings") { SettingsScreen(navController, scope, snackbarHostState) }
            composable(
                "viewer/{path}",
                arguments = listOf(navArgument("path") { type = NavType.StringType })
            ) { ViewerScreen(navController) }
            composable(
                "reader/{noteId}?anchor={anchor}",
                arguments = listOf(
                    navArgument("noteId") { type = NavType.StringType },
                    navArgument("anchor") {
                        type = NavType.StringType
                        nullable = true
                        // A null default lets a reader route without an anchor still match.
                        defaultValue = null
                    }
                )
            ) { ReaderScreen(navController, context, scope, snackbarHostState) }
            composable(
                "editor/{noteId}",
                arguments = listOf(navArgument("noteId") { type = NavType.StringType })
            ) { EditorScreen(navController, scope, snackbarHostState) }
            composable("sync") { SyncScreen(navController, scope, snackbarHostState) }
            composable(
                "conflict/{noteId}",
                arguments = listOf(navArgument("noteId") { type = NavType.StringType })
            ) { ConflictScreen(navController, scope, snackbarHostState) }
            // This list route is separate from "conflict/{noteId}" and takes no argument.
            composable("conflict") { ConflictListScreen(navController, scope, snackbarHostState) }
        }
    }
}
