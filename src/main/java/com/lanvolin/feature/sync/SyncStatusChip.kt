/*
 * Renders a clickable, pill-shaped chip that shows a SyncStatus as an icon followed by a label. A
 * private extension maps each status to an icon, a label and an error flag. SyncStatusChip derives
 * the background, border, text and icon colors from that flag. While the status is REFRESHING it
 * uses SpinningIcon, so the icon rotates continuously. Callers supply the click action and may
 * pass a modifier, which is applied before the chip's own height, shape and padding.
 */
package com.lanvolin.feature.sync

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppShapes
import com.lanvolin.core.design.AppTypography
import com.lanvolin.model.SyncStatus

// Per status: (icon, label, isError)
private fun SyncStatus.meta(): Triple<ImageVector, String, Boolean> = when (this) {
    // The when is an expression with no else branch, so it must cover every SyncStatus value and
    // fails to compile until a new value gets a mapping here.
    SyncStatus.UPDATED -> Triple(AppIcons.checkCircle, "已更新", false)
    SyncStatus.REFRESHING -> Triple(AppIcons.refresh, "刷新中…", false)
    SyncStatus.OFFLINE -> Triple(AppIcons.cloudOff, "离线", false)
    // REFRESH_FAILED and CONFLICT share the alert icon and are the only statuses flagged as
    // errors, so only their labels tell them apart.
    SyncStatus.REFRESH_FAILED -> Triple(AppIcons.alert, "刷新失败", true)
    SyncStatus.CONFLICT -> Triple(AppIcons.alert, "有冲突", true)
}

@Composable
fun SyncStatusChip(status: SyncStatus, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The Triple is destructured by position, so these names must keep the (icon, label, isError)
    // order that meta returns.
    val (icon, label, isError) = status.meta()
    val rowBg = if (isError) AppColors.dangerChipBg else AppColors.surface
    val rowBorder = if (isError) AppColors.danger.copy(alpha = 0.28f) else AppColors.border
    val textColor = if (isError) AppColors.danger else AppColors.textTertiary
    // REFRESHING is checked first, so it gets the accent tint. Error statuses get danger, and
    // UPDATED and OFFLINE fall through to textMeta.
    val iconTint = when {
        status == SyncStatus.REFRESHING -> AppColors.accent
        isError -> AppColors.danger
        else -> AppColors.textMeta
    }

    // Clipping comes before background and clickable, so the fill and click feedback stay inside
    // the pill. Padding comes last, so it insets only the content while the 34dp height and the
    // click area cover the whole pill.
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(AppShapes.pill)
            .background(rowBg)
            .border(1.dp, rowBorder, AppShapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the refreshing state animates. Every other status draws a static Icon at the same
        // 13dp size.
        if (status == SyncStatus.REFRESHING) {
            SpinningIcon(icon, iconTint, 13.dp, label)
        } else {
            // In both branches the label doubles as the icon's content description.
            Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(13.dp), tint = iconTint)
        }
        Text(text = label, color = textColor, style = AppTypography.chipText)
    }
}

/**
 * Continuously rotating icon used for the refreshing chip.
 *
 * The rotation is applied through [Modifier.graphicsLayer] `rotationZ`.
 */
@Composable
fun SpinningIcon(icon: ImageVector, color: Color, size: Dp, contentDescription: String?) {
    // The transition is remembered across recompositions, so the angle keeps advancing instead of
    // restarting whenever the chip recomposes.
    val infiniteTransition = rememberInfiniteTransition(label = "spin")
    // A linear tween from 0 to 360 over 1000 ms, repeated from the start each cycle, gives one
    // full turn per second at constant speed. Because 360 and 0 are the same angle, the restart
    // shows no jump.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_000, easing = LinearEasing),
        ),
        label = "spinAngle",
    )
    // Rotation is read inside the graphicsLayer block, so each animation frame updates only the
    // layer rather than recomposing the Icon.
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = rotation },
        tint = color,
    )
}
