/*
 * Adapts the files screen into a navigation destination. invoke builds callbacks that open a note
 * by path or open the image viewer by URL through the nav controller. A third callback shows a
 * fixed snackbar message when an attachment is tapped. All three are handed to FilesScreen.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.files.FilesScreen
import kotlinx.coroutines.CoroutineScope

internal class FilesDestination(private val navController: NavHostController, private val scope: CoroutineScope, private val snackbarHostState: SnackbarHostState) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // remember keyed on navController returns the same lambda on every recomposition, so
        // FilesScreen does not get a new callback each time.
        val onOpenNote = remember(navController) {
            {
                path: String -> navController.openNote(path)
                }
        }
        val onOpenViewer = remember(navController) {
            {
                    url: String ->
                navController.openViewer(url)
            }
        }
        // The lambda takes no argument, so every attachment tap shows the same fixed message,
        // launched through scope.
        val onShowSnackbar = remember(scope) {
            {
                showSnackbar(scope, snackbarHostState, "V1 仅支持阅读 Markdown 笔记")
            }
        }

        FilesScreen(
            onOpenNote = onOpenNote,
            onOpenImage = onOpenViewer,
            onAttachmentTap = onShowSnackbar,
        )
    }
}
