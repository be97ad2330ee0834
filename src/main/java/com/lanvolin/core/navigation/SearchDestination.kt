/*
 * Adapts the search screen into a navigation destination. It gives the screen a back callback that
 * pops the back stack and a callback that opens a note by path.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.search.SearchScreen

internal class SearchDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The explicit () -> Unit type makes the lambda discard the Boolean that popBackStack
        // returns, which matches the callback type SearchScreen takes.
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        val onOpenNote = remember(navController) {
            {
                path: String ->
                navController.openNote(path)
            }
        }
        SearchScreen(
            onBack = onBack,
            onOpenNote = onOpenNote,
        )
    }
}
