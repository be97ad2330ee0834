/*
 * Holds the app's design tokens as singleton objects: colours by role, text styles built on
 * AppFonts, spacing, corner shapes, one easing curve and the Material icons the screens use.
 * AppTheme maps some of the colours into a Material 3 light scheme, so stock Material components
 * pick up the accent, background, surface, primary text and error colours. Custom components read
 * the token objects directly.
 */
package com.lanvolin.core.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screens refer to colours by role, so changing one value here restyles every place that uses that
 * role.
 */
object AppColors {
    val background = Color(0xFFF7F6F2)
    val surface = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFF1F2328)
    val textSecondary = Color(0xFF3D444D)
    val textTertiary = Color(0xFF656D76)
    val textMeta = Color(0xFF8C959F)
    val border = Color(0xFFE3E1DA)
    val borderStrong = Color(0xFFC4C1B8)
    val accent = Color(0xFF2F6FEB)
    val danger = Color(0xFFCF222E)
    val dangerChipBg = Color(0xFFFFEBE9)
}

/**
 * Each style sets a size and, for text that can wrap, a line height; chipText leaves line height
 * unspecified because a chip label is a single line.
 */
object AppTypography {
    val display = TextStyle(fontFamily = AppFonts.display, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
    val title = TextStyle(fontFamily = AppFonts.body, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp)
    val body = TextStyle(fontFamily = AppFonts.body, fontSize = 16.sp, lineHeight = 26.sp)
    val bodySmall = TextStyle(fontFamily = AppFonts.body, fontSize = 14.sp, lineHeight = 20.sp)
    val rowTitleSmall = TextStyle(fontFamily = AppFonts.body, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
    val caption = TextStyle(fontFamily = AppFonts.body, fontSize = 12.sp, lineHeight = 16.sp)
    val chipText = TextStyle(fontFamily = AppFonts.body, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    /**
     * Uses the monospaced family, so characters have a fixed width and columns of code line up.
     */
    val code = TextStyle(fontFamily = AppFonts.mono, fontSize = 13.sp, lineHeight = 20.sp)
}

object AppSpacing {
    val screenPaddingHorizontal = 20.dp
    val screenBottomPadding = 24.dp
}

object AppShapes {
    /**
     * A 50 percent radius makes every corner half the shorter side, so any rectangle becomes a
     * full pill: a 32 dp tall chip gets 16 dp corners.
     */
    val pill = RoundedCornerShape(percent = 50)
    val card = RoundedCornerShape(12.dp)
}

object AppMotion {
    /**
     * The shared entry easing; fadeUp uses it for its 240 ms tween.
     */
    val easeStandard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
}

/**
 * Maps the app's own icon names to Material outlined icons; sliders, fileText and canvas use icons
 * with different library names, and back and chevronRight use auto-mirrored variants that flip in
 * right-to-left layouts.
 */
object AppIcons {
    val home = Icons.Outlined.Home
    val folder = Icons.Outlined.Folder
    val search = Icons.Outlined.Search
    val sliders = Icons.Outlined.Tune
    val chevronRight = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    val fileText = Icons.Outlined.Description
    val image = Icons.Outlined.Image
    val pdf = Icons.Outlined.PictureAsPdf
    val canvas = Icons.Outlined.Dashboard
    val back = Icons.AutoMirrored.Outlined.ArrowBack
    val checkCircle = Icons.Outlined.CheckCircle
    val refresh = Icons.Outlined.Refresh
    val cloudOff = Icons.Outlined.CloudOff
    val alert = Icons.Outlined.ErrorOutline
    val edit = Icons.Outlined.Edit
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only these five roles are set; every other role keeps the default from lightColorScheme, and
    // with no dark scheme the app stays light whatever the system theme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = AppColors.accent,
            background = AppColors.background,
            surface = AppColors.surface,
            onSurface = AppColors.textPrimary,
            error = AppColors.danger,
        ),
        content = content,
    )
}
