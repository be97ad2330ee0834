/*
 * Three stateless composables draw the rows of a file listing: folders, markdown files and
 * attachments. Each is a full-width clickable Row with the same screen padding, 13dp vertical
 * padding, 12dp gaps and vertically centred children. The caller passes the entry and an onClick
 * callback, and the folder row also takes an item count. The rows share no state and can be called
 * in any order.
 */
package com.lanvolin.feature.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
import com.lanvolin.core.ui.fadeUp
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import com.lanvolin.util.Format

/**
 * 文件/夹/附件行：外层无卡片。
 */

// ── 文件夹行（点击 + 计数 + 纯图标 >） ──
@Composable
fun FolderRow(
    entry: RepoEntryEntity,
    count: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, taps on the padded edges also fire onClick, not just
    // taps on the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 13.dp)
            .fadeUp(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative with a null description, so screen readers announce only the name
        // text.
        Icon(
            imageVector = AppIcons.folder,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppColors.textSecondary,
        )
        // weight(1f) gives the name all the leftover width, so the count and chevron stay visible
        // while a long name is cut to one line with an ellipsis.
        Text(
            text = entry.name,
            style = AppTypography.rowTitleSmall,
            color = AppColors.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The count is printed exactly as passed, so 0 shows as "0 项" and negatives are not
        // guarded against.
        Text(
            text = "$count 项",
            style = AppTypography.caption,
            color = AppColors.textMeta,
        )
        Icon(
            imageVector = AppIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppColors.textMeta,
        )
    }
}

// ── 文件行 .md（隐藏 .md，无箭头） ──
@Composable
fun FileRow(
    entry: RepoEntryEntity,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 13.dp)
            .fadeUp(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = AppIcons.fileText,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppColors.textSecondary,
        )
        // removeSuffix strips only an exact lowercase ".md" at the end: "a.md.md" becomes "a.md",
        // while "Note.MD" and names without the suffix stay as they are.
        Text(
            text = entry.name.removeSuffix(".md"),   // 隐藏 .md
            style = AppTypography.rowTitleSmall,
            color = AppColors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

// ── 附件行（灰文字 + 灰图标 + 大小） ──
@Composable
fun AttachmentRow(
    entry: RepoEntryEntity,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only IMAGE, PDF and CANVAS get their own icons. Every other kind falls back to the text-file
    // icon.
    val icon = when (entry.kind) {
        EntryKind.IMAGE -> AppIcons.image
        EntryKind.PDF -> AppIcons.pdf
        EntryKind.CANVAS -> AppIcons.canvas
        else -> AppIcons.fileText
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 13.dp)
            .fadeUp(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is the raw enum constant name, such as "PDF", so screen readers read
        // that word aloud.
        Icon(
            imageVector = icon,
            contentDescription = entry.kind.name,
            modifier = Modifier.size(20.dp),
            tint = AppColors.textMeta,
        )
        // The title style's weight is overridden to Normal, which sets attachments apart from file
        // rows that use rowTitleSmall unchanged.
        Text(
            text = entry.name,
            style = AppTypography.rowTitleSmall.copy(fontWeight = FontWeight.Normal),
            color = AppColors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Size is nullable. When it is null, no size text is shown and the name's weight takes the
        // freed width.
        entry.size?.let {
            Text(
                text = Format.bytes(it),
                style = AppTypography.caption,
                color = AppColors.textMeta,
            )
        }
    }
}
