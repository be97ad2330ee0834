package com.lanvolin.feature.sync

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal to the module, so the sync screen in another file can build one.
 */
internal data class HeroSpec(
    val icon: ImageVector,
    val title: String,
    val subtitle: String,
    val iconTint: Color,
    val spinning: Boolean,
)
