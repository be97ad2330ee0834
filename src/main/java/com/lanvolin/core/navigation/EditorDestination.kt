/*
 * Builds the editor route's Compose content. It reads the noteId argument from the back stack
 * entry, URL-decodes it and passes it to EditorScreen. The screen's callbacks pop the stack, open
 * the conflict or token route, or show a snackbar.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.editor.EditorScreen
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

/**
 * A missing noteId becomes "", and the id is encoded again for the conflict route, so "a b"
 * travels as "a+b".
 */
internal fun editorDestination(
    navController: NavHostController,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val rawNoteId = entry.arguments?.getString("noteId") ?: ""
    val noteId = URLDecoder.decode(rawNoteId, "UTF-8")
    EditorScreen(
        noteId = noteId,
        onBack = { navController.popBackStack() },
        onNavigateToConflict = {
            navController.navigate(Routes.conflict(URLEncoder.encode(noteId, "UTF-8")))
        },
        onOpenSettings = { navController.navigate(Routes.onboardingToken(fromSettings = true)) },
        onShowSnackbar = { message -> showSnackbar(scope, snackbarHostState, message) },
    )
}
