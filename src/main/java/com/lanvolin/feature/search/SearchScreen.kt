package com.lanvolin.feature.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.R
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
import com.lanvolin.core.ui.AppHorizontalDivider
import com.lanvolin.core.ui.EmptyState
import com.lanvolin.core.ui.ScreenHeader
import com.lanvolin.core.ui.fadeUp
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity

/** Markdown entries whose name or kept text contains [query], ignoring case; none for a blank query. */
internal fun searchNotes(query: String, index: List<RepoEntryEntity>, text: (String) -> String?): List<RepoEntryEntity> {
    if (query.isBlank()) return emptyList()
    return index.filter {
        it.kind == EntryKind.MARKDOWN &&
            (it.name.contains(query, ignoreCase = true) || text(it.path)?.contains(query, ignoreCase = true) == true)
    }
}

@Composable
fun SearchScreen(onBack: () -> Unit, onOpenNote: (path: String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    val index by AppGraph.store.index.collectAsState()
    val results = remember(query, index) { searchNotes(query, index.orEmpty(), AppGraph.store::note) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("搜索", onBack = onBack)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("搜索笔记") },
            leadingIcon = { Icon(AppIcons.search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.screenPaddingHorizontal),
        )
        when {
            query.isBlank() -> Unit
            results.isEmpty() -> EmptyState(R.drawable.spot_empty, "没有找到匹配的笔记", "换个关键词试试")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp, bottom = AppSpacing.screenBottomPadding),
            ) {
                itemsIndexed(results, key = { _, entry -> entry.path }) { i, entry ->
                    if (i > 0) AppHorizontalDivider()
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenNote(entry.path) }
                            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 12.dp)
                            .fadeUp(),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            entry.name.removeSuffix(".md"),
                            style = AppTypography.rowTitleSmall,
                            color = AppColors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            entry.parent.ifEmpty { "全部笔记" },
                            style = AppTypography.caption,
                            color = AppColors.textMeta,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
