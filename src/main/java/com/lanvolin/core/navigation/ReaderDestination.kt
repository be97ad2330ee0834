/*
 * Builds the reader route's content. noteId and an optional anchor are URL-decoded and given to
 * ReaderScreen, whose callbacks pop the stack, open the editor, hand wikilinks and images to
 * navController helpers, open external links in another app, or show snackbars.
 */
package com.lanvolin.core.navigation

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.reader.ReaderScreen
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope

/**
 * A missing noteId becomes "", while a missing anchor stays null; the id is encoded again before
 * going into the editor route.
 */
internal fun readerDestination(
    navController: NavHostController,
    context: Context,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val rawNoteId = entry.arguments?.getString("noteId") ?: ""
    val rawAnchor = entry.arguments?.getString("anchor")
    val noteId = URLDecoder.decode(rawNoteId, "UTF-8")
    val anchor = rawAnchor?.let { URLDecoder.decode(it, "UTF-8") }
    ReaderScreen(
        noteId = noteId,
        anchor = anchor,
        onBack = { navController.popBackStack() },
        onEdit = { navController.navigate(Routes.editor(URLEncoder.encode(noteId, "UTF-8"))) },
        onWikilinkClick = { path, fragment -> navController.openNote(path, fragment) },
        onImageClick = { path -> navController.openViewer(path) },
        onExternalLinkClick = { url ->
            try {
                // ACTION_VIEW lets the system choose an app for the URL; startActivity throws when
                // none can handle it.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                // The exception is caught here and a fixed snackbar message is shown instead of
                // letting it propagate.
                showSnackbar(scope, snackbarHostState, "设备上没有可打开该链接的应用")
            }
        },
        onShowSnackbar = { message ->
            showSnackbar(scope, snackbarHostState, message)
        },
    )
}
