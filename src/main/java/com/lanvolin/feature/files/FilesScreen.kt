/*
 * Renders a folder browser for the entries held in FilesViewModel. A breadcrumb bar sits on top,
 * and below it is either a list of the current folder's entries or an empty-state message. The
 * composable keeps no folder state of its own. It reads tree, pathSegments, currentPath, hasIndex
 * and entries() from the model and sends every navigation step back to it through pop, navigateTo,
 * openFolder and reset. Notes, images and all other files leave the screen through the three
 * callbacks.
 */
package com.lanvolin.feature.files

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvolin.R
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
import com.lanvolin.core.ui.AppHorizontalDivider
import com.lanvolin.core.ui.AppIconButton
import com.lanvolin.core.ui.EmptyState
import com.lanvolin.data.metadata.entities.EntryKind

@Composable
fun FilesScreen(
    onOpenNote: (path: String) -> Unit,
    onOpenImage: (path: String) -> Unit,
    onAttachmentTap: () -> Unit,
    model: FilesViewModel = viewModel(),
) {
    // When the current folder is no longer present in the tree, drop the stale breadcrumb.
    LaunchedEffect(model.tree, model.pathSegments) {
        // Keyed on both tree and pathSegments, so this re-runs after a refresh replaces the tree
        // as well as after navigation. At the root there is no folder path to look up, so the
        // check is skipped.
        if (model.pathSegments.isNotEmpty() && model.tree.none { it.path == model.currentPath }) {
            model.reset()
        }
    }
    // Called on every recomposition rather than remembered, so the list always reflects the
    // model's current folder.
    val entries = model.entries()
    val atRoot = model.pathSegments.isEmpty()
    Column(Modifier.fillMaxSize()) {
        // ── Breadcrumb bar ──────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 6.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button appears only below the root, where there is a level to leave.
            if (!atRoot) {
                AppIconButton(
                    icon = AppIcons.back,
                    contentDescription = "返回上一层",
                    onClick = { model.pop() },
                )
            }
            // weight(1f) gives the breadcrumbs the rest of the row, so long paths scroll sideways
            // instead of pushing the bar wider. navigateTo receives a segment index, or -1 from
            // the root label.
            Breadcrumbs(model.pathSegments, onSegmentClick = model::navigateTo, Modifier.weight(1f))
        }
        when {
            // The list is shown only when an index exists and the folder has entries. Every other
            // case falls through to the empty-state column.
            model.hasIndex && entries.isNotEmpty() -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = AppSpacing.screenBottomPadding),
            ) {
                // Rows are keyed by entry path, so paths must be unique within one folder, because
                // LazyColumn rejects duplicate keys.
                itemsIndexed(entries, key = { _, entry -> entry.path }) { index, entry ->
                    if (index > 0) {
                        // Drawing the divider before every row except the first puts dividers only
                        // between rows.
                        AppHorizontalDivider()
                    }
                    when (entry.kind) {
                        // Folders show their child count and open inside this screen through the
                        // model. Only notes and images leave with their path.
                        EntryKind.DIRECTORY -> FolderRow(entry, model.childCount(entry)) {
                            model.openFolder(entry.path)
                        }
                        EntryKind.MARKDOWN -> FileRow(entry) { onOpenNote(entry.path) }
                        EntryKind.IMAGE -> AttachmentRow(entry) { onOpenImage(entry.path) }
                        else -> AttachmentRow(entry, onClick = onAttachmentTap)
                    }
                }
            }
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = AppSpacing.screenBottomPadding),
            ) {
                // This separates a missing index from a folder that is simply empty, so each case
                // gets its own message.
                if (!model.hasIndex) {
                    EmptyState(
                        R.drawable.spot_empty,
                        "还没有仓库索引",
                        "完成引导或联网刷新一次，即可离线浏览全部目录",
                    )
                } else {
                    EmptyState(
                        R.drawable.spot_empty,
                        "这个文件夹是空的",
                        "在电脑端往这里放点东西，刷新后就能看到",
                    )
                }
            }
        }
    }
}

@Composable
private fun Breadcrumbs(
    segments: List<String>,
    onSegmentClick: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The root label reports -1 when clicked and is highlighted only when there are no
        // segments.
        Text(
            "全部笔记",
            style = AppTypography.bodySmall,
            color = if (segments.isEmpty()) AppColors.textPrimary else AppColors.textTertiary,
            fontWeight = if (segments.isEmpty()) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier
                .clickable { onSegmentClick(-1) }
                .padding(horizontal = 4.dp),
        )
        // Each segment follows a "/" separator. For example, segments [a, b] render as root / a /
        // b, and clicks on those labels report -1, 0 and 1.
        segments.forEachIndexed { idx, segment ->
            Text(
                "/",
                style = AppTypography.bodySmall,
                color = AppColors.borderStrong,
            )
            // Only the last segment, the current folder, is drawn bold and in the primary colour.
            val current = idx == segments.lastIndex
            Text(
                segment,
                style = AppTypography.bodySmall,
                color = if (current) AppColors.textPrimary else AppColors.textTertiary,
                fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .clickable { onSegmentClick(idx) }
                    .padding(horizontal = 4.dp),
            )
        }
    }
}
