package com.lanvolin.feature.reader

import androidx.compose.ui.graphics.Color

/**
 * Declared private, so only code in this file can create or read these colours.
 */
private data class CalloutSkin(val background: Color, val border: Color, val accent: Color)
