package com.lanvolin.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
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
        Modifier
            .fillMaxSize()
            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 28.dp)
            .fadeUp(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("${settings.owner}/${settings.repo}", style = AppTypography.display, color = AppColors.textPrimary)
        Text(settings.branch, style = AppTypography.bodySmall, color = AppColors.textTertiary)
        SyncStatusChip(status = status, onClick = onOpenSync)
        Text(
            "上次刷新：" + (Format.relativeTime(settings.lastRefresh) ?: "尚未刷新"),
            style = AppTypography.bodySmall,
            color = AppColors.textTertiary,
        )
        index?.let { entries ->
            Text(
                "${entries.count { it.kind == EntryKind.MARKDOWN }} 篇笔记",
                style = AppTypography.bodySmall,
                color = AppColors.textTertiary,
            )
        }
    }
}
