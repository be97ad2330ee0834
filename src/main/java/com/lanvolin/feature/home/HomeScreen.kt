/*
 * Shows the home summary: repository and branch from settings, the sync status chip that opens the
 * sync screen, the last refresh time and a note count. Each value is collected as state, so the
 * screen recomposes when settings, sync status or the index change.
 */
package com.lanvolin.feature.home

import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.fadeUp
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.feature.sync.SyncStatusChip
import com.lanvolin.util.Format

@Composable
fun HomeScreen(onOpenSync: () -> Unit) {
    val settings by AppGraph.settings.flow.collectAsState()
    val status by AppGraph.sync.status.collectAsState()
    val index by AppGraph.store.index.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 28.dp).fadeUp(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("${settings.owner}/${settings.repo}", style = AppTypography.display, color = AppColors.textPrimary)
        MetaText(settings.branch)
        SyncStatusChip(status, onOpenSync)
        // relativeTime returns null when there has been no refresh, and that picks the
        // not-yet-refreshed text.
        MetaText("上次刷新：" + (Format.relativeTime(settings.lastRefresh) ?: "尚未刷新"))
        // Shown only once an index exists, and counts only Markdown entries, not folders or other
        // files.
        index?.let { entries -> MetaText("${entries.count { it.kind == EntryKind.MARKDOWN }} 篇笔记") }
    }
}

@Composable
private fun MetaText(text: String) = Text(text, style = AppTypography.bodySmall, color = AppColors.textTertiary)
