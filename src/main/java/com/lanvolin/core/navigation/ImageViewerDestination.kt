/*
 * Returns the image viewer route's content, which URL-decodes the path argument, shows
 * ImageViewerScreen for it and pops the back stack on back.
 */
package com.lanvolin.core.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvolin.feature.viewer.ImageViewerScreen
import java.net.URLDecoder

/**
 * An absent path argument decodes to an empty string, not null.
 */
internal fun imageViewerDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val rawPath = entry.arguments?.getString("path") ?: ""
    val decodedPath = URLDecoder.decode(rawPath, "UTF-8")
    ImageViewerScreen(
        imagePath = decodedPath,
        onBack = { navController.popBackStack() },
    )
}
