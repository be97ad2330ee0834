/*
 * Navigation helpers: route arguments are URL-encoded before they go into route strings, tab
 * switches keep each tab's back stack, and snackbars are shown for a fixed time.
 */
package com.lanvolin.core.navigation

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shows the message without a timeout and dismisses it after 1.9 seconds.
fun showSnackbar(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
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

/**
 * Encoding keeps a path as one route segment: URLEncoder turns notes/a b.md into notes%2Fa+b.md,
 * so its slash cannot split the route.
 */
fun NavHostController.openNote(noteId: String, anchor: String? = null) {
    navigate(
        Routes.reader(
            URLEncoder.encode(noteId, "UTF-8"),
            anchor?.let { URLEncoder.encode(it, "UTF-8") }
        )
    )
}

/**
 * Uses the same encoding as openNote, so a file path with folders fits in the single segment after
 * viewer/.
 */
fun NavHostController.openViewer(path: String) {
    navigate(Routes.viewer(URLEncoder.encode(path, "UTF-8")))
}

fun NavHostController.navigateToTab(route: String) {
    navigate(route) {
        // Tabs pop back to home, the root of the tabs once the gate has left the back stack, and
        // save the stack they leave. With single top and restored state, each tab reopens where
        // it was, and reselecting a tab adds no second copy.
        popUpTo("home") { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
