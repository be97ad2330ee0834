package com.lanvolin.core.design

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.font.SystemFontFamily

/**
 * App font families: `display` uses the platform serif, `body` the platform default and
 * `mono` the platform monospace.
 */
object AppFonts {
    val display: GenericFontFamily = FontFamily.Serif
    /**
     * Default is a SystemFontFamily, while Serif and Monospace are GenericFontFamily, hence the
     * differing declared types.
     */
    val body: SystemFontFamily = FontFamily.Default
    val mono: GenericFontFamily = FontFamily.Monospace
}
