/*
 * Shared Compose building blocks: an entry animation modifier, a divider and icon button in the
 * app's tokens, a screen header, an empty state, the bottom bar and the snackbar host. They take
 * colours, type and spacing from the design objects, so every screen looks alike. invokeComposable
 * lets code that already holds a Composer run a composable lambda directly.
 */
package com.lanvolin.core.ui

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppMotion
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography

/** Fades the element in while it rises 8 dp, once, when it first enters the composition. */
fun Modifier.fadeUp(): Modifier = composed {
    // composed gives each element its own remembered Animatable; starting at 0 makes the first
    // frame fully transparent and 8 dp low.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, the effect runs once per entry into the composition, so recompositions do not
    // replay the animation.
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(240, easing = AppMotion.easeStandard)) }
    // Reading progress inside the graphicsLayer block updates only the layer on each frame, not
    // the composition; halfway, progress 0.5 gives alpha 0.5 and a 4 dp offset.
    graphicsLayer { alpha = progress.value; translationY = (1f - progress.value) * 8.dp.toPx() }
}

@Composable
fun AppHorizontalDivider() {
    // A 0.5 dp line, inset by the same horizontal padding the screens use.
    HorizontalDivider(Modifier.padding(horizontal = AppSpacing.screenPaddingHorizontal), 0.5.dp, AppColors.border)
}

@Composable
fun AppIconButton(icon: ImageVector, contentDescription: String?, onClick: () -> Unit) {
    // The icon is drawn at 22 dp inside the button's own larger touch target, in the secondary
    // text colour.
    IconButton(onClick) { Icon(icon, contentDescription, Modifier.size(22.dp), AppColors.textSecondary) }
}

/** A screen's title row: an optional back button, the title, then the actions at the end. */
@Composable
fun ScreenHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without onBack no back button is drawn, and the title starts at the row's own padding.
        if (onBack != null) AppIconButton(AppIcons.back, "返回", onBack)
        // weight(1f) gives the title the space left over by the back button and the actions;
        // maxLines = 1 cuts a long title instead of growing the 56 dp row.
        Text(title, Modifier.weight(1f).padding(horizontal = 14.dp), AppColors.textPrimary, style = AppTypography.title, maxLines = 1)
        actions()
    }
}

@Composable
fun EmptyState(@DrawableRes drawable: Int, title: String, subtitle: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // With a null content description, accessibility services skip the image and read the
        // title and subtitle.
        Image(painterResource(drawable), contentDescription = null, modifier = Modifier.size(96.dp))
        Text(title, style = AppTypography.title, color = AppColors.textPrimary, textAlign = TextAlign.Center)
        Text(subtitle, style = AppTypography.bodySmall, color = AppColors.textTertiary, textAlign = TextAlign.Center)
    }
}

/**
 * route identifies the item: selection compares it with the current route, and a tap passes it
 * back to onTabSelect.
 */
data class BottomNavItem(val route: String, val label: String, val icon: ImageVector)

@Composable
fun AppBottomNavigation(items: List<BottomNavItem>, currentRoute: String?, onTabSelect: (String) -> Unit) {
    NavigationBar(containerColor = AppColors.surface) {
        items.forEach { item ->
            NavigationBarItem(
                selected = item.route == currentRoute,
                onClick = { onTabSelect(item.route) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label, style = AppTypography.caption) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = AppColors.accent,
                    selectedTextColor = AppColors.accent,
                    unselectedIconColor = AppColors.textMeta,
                    unselectedTextColor = AppColors.textMeta,
                ),
            )
        }
    }
}

@Composable
fun AppSnackbarHost(hostState: SnackbarHostState) {
    // Colours are inverted: the primary text colour as the background and the surface colour as
    // the text.
    SnackbarHost(hostState) { data ->
        Snackbar(data, containerColor = AppColors.textPrimary, contentColor = AppColors.surface)
    }
}

/** Runs a @Composable lambda with an explicit composer: after the compiler it is a (Composer, Int) -> Unit. */
@Suppress("UNCHECKED_CAST")
fun invokeComposable(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
