package com.lanvolin.feature.reader

import androidx.compose.ui.graphics.Color

/**
 * Declared internal, so the reader's code in this module can create and read these colours.
 */
internal data class CalloutSkin(val background: Color, val border: Color, val accent: Color)

private val noteSkin = CalloutSkin(Color(0xFFEEF4FF), Color(0xFFC8D9FB), Color(0xFF1F5FD6))
private val tipSkin = CalloutSkin(Color(0xFFEAF7EE), Color(0xFFBFE3CA), Color(0xFF1A7F37))
private val warningSkin = CalloutSkin(Color(0xFFFFF6E5), Color(0xFFF3D9A4), Color(0xFF9A6700))
private val dangerSkin = CalloutSkin(Color(0xFFFFEBE9), Color(0xFFF5C2C0), Color(0xFFCF222E))

/** The skin of a callout type (lower case); a type not listed here looks like a note. */
internal fun calloutSkin(type: String): CalloutSkin = when (type) {
    "tip", "hint", "important", "success", "check", "done" -> tipSkin
    "warning", "caution", "attention", "question", "help", "faq" -> warningSkin
    "danger", "error", "failure", "fail", "missing", "bug" -> dangerSkin
    else -> noteSkin
}
