package com.lanvolin.feature.sync

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in this file can build one.
 */
private data class HeroSpec(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val iconTint: Color,
    val spinning: Boolean,
)
