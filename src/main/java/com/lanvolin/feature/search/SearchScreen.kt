/*
 * Searches notes as the user types. The query survives configuration changes, and results are
 * worked out again only when the query or the index changes, using the store's kept note text for
 * content matches. A blank query shows nothing, no results show an empty state, and otherwise a
 * lazy list opens the chosen note by its path.
 */
package com.lanvolin.feature.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.R
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.*
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity

/** Markdown entries whose name or kept text contains [query], ignoring case; none for a blank query. */
internal fun searchNotes(query: String, index: List<RepoEntryEntity>, text: (String) -> String?) =
    if (query.isBlank()) emptyList()
    else index.filter {
        // Only Markdown entries can match. The name is checked first, so the note text is read
        // only when the name fails, and a note with no kept text matches by name alone.
        it.kind == EntryKind.MARKDOWN &&
            (it.name.contains(query, true) || text(it.path)?.contains(query, true) == true)
    }

@Composable
fun SearchScreen(onBack: () -> Unit, onOpenNote: (path: String) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    val index by AppGraph.store.index.collectAsState()
    // The text lookup runs inside the filter, so each new result set can read the text of every
    // note.
    val results = remember(query, index) { searchNotes(query, index.orEmpty(), AppGraph.store::note) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("搜索", onBack = onBack)
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = AppSpacing.screenPaddingHorizontal),
            label = { Text("搜索笔记") }, leadingIcon = { Icon(AppIcons.search, null) }, singleLine = true,
        )
        when {
            query.isBlank() -> Unit
            results.isEmpty() -> EmptyState(R.drawable.spot_empty, "没有找到匹配的笔记", "换个关键词试试")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp, bottom = AppSpacing.screenBottomPadding),
            ) {
                // Items are keyed by path, so rows keep their identity as the results change.
                itemsIndexed(results, key = { _, entry -> entry.path }) { i, entry ->
                    if (i > 0) AppHorizontalDivider()
                    Column(
                        Modifier.fillMaxWidth().clickable { onOpenNote(entry.path) }
                            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 12.dp).fadeUp(),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        OneLine(entry.name.removeSuffix(".md"), AppTypography.rowTitleSmall, AppColors.textPrimary)
                        // An empty parent marks a top-level note, which shows the all-notes label
                        // instead.
                        OneLine(entry.parent.ifEmpty { "全部笔记" }, AppTypography.caption, AppColors.textMeta)
                    }
                }
            }
        }
    }
}

@Composable
private fun OneLine(text: String, style: TextStyle, color: Color) =
    Text(text, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
