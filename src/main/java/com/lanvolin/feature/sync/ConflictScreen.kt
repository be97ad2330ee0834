/*
 * Lets the user settle the one pending sync conflict. It collects the conflict from sync, filters
 * it by noteId and gives ConflictContent three actions. Keeping mine runs a suspend save, reports
 * each SaveResult in a snackbar and leaves only on success. Taking theirs is immediate and always
 * leaves, and editing hands off to the editor.
 */
package com.lanvolin.feature.sync

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.R
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.*
import com.lanvolin.data.sync.PendingConflict
import com.lanvolin.data.sync.SaveResult
import kotlinx.coroutines.launch

/**
 * The conflict screen in the compiler's output form; 16 set in [defaultMask] means [modifier] takes its
 * default. A [noteId] shows the pending conflict only when it is for that note; null shows any.
 */
fun ConflictScreen(
    noteId: String?,
    onBack: () -> Unit,
    onNavigateToEditor: () -> Unit,
    onShowSnackbar: (String) -> Unit,
    modifier: Modifier?,
    composer: Composer,
    changed: Int,
    defaultMask: Int,
) = invokeComposable(composer, changed) {
    val pending by AppGraph.sync.conflict.collectAsState()
    // Example: a conflict for "a.md" shows when noteId is null or "a.md", but opening for "b.md"
    // shows the empty state.
    val conflict = pending?.takeIf { noteId == null || it.path == noteId }
    val scope = rememberCoroutineScope()
    // Example: with mask 16 the parameter is ignored, and with mask 0 a null modifier also falls
    // back to Modifier.
    Column((if (defaultMask and 16 != 0) Modifier else modifier ?: Modifier).fillMaxSize()) {
        ScreenHeader("处理冲突", onBack)
        if (conflict == null) EmptyState(R.drawable.spot_empty, "没有待处理的冲突", "所有修改都已同步")
        else ConflictContent(conflict, {
            scope.launch {
                // Runs in the screen's remembered scope, which is cancelled when the screen leaves
                // composition.
                val result = AppGraph.sync.keepMine()
                onShowSnackbar(
                    when (result) {
                        SaveResult.SAVED -> "已保留我的版本"
                        SaveResult.CONFLICT -> "远端又有了新的修改"
                        SaveResult.UNAUTHORIZED -> "Token 已失效，请更新"
                        SaveResult.OFFLINE -> "网络不可用，修改未保存"
                        SaveResult.FAILED -> "保存失败"
                    },
                )
                // Any other result keeps the screen open so the user can choose again.
                if (result == SaveResult.SAVED) onBack()
            }
        }, {
            // takeTheirs is not suspended and its result is not read, so the snackbar and the back
            // navigation always follow.
            AppGraph.sync.takeTheirs()
            onShowSnackbar("已采用远端版本")
            onBack()
        }, onNavigateToEditor)
    }
}

/** Draws one conflict: the note's name, both versions, and the three choices. */
@Composable
internal fun ConflictContent(conflict: PendingConflict, onKeepMine: () -> Unit, onTakeTheirs: () -> Unit, onEdit: () -> Unit) =
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.screenPaddingHorizontal).padding(bottom = AppSpacing.screenBottomPadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(conflict.path.substringAfterLast('/').removeSuffix(".md"), style = AppTypography.title, color = AppColors.textPrimary)
        // Both versions are shown in full, with mine above theirs.
        Version("我的版本", conflict.mine)
        Version("远端版本", conflict.theirs)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onKeepMine, Modifier.weight(1f)) { Text("保留我的") }
            OutlinedButton(onTakeTheirs, Modifier.weight(1f)) { Text("采用远端") }
        }
        TextButton(onEdit, Modifier.fillMaxWidth()) { Text("返回编辑") }
    }

@Composable
private fun Version(label: String, text: String) {
    Text(label, style = AppTypography.chipText, color = AppColors.textTertiary)
    Text(
        text, Modifier.fillMaxWidth().border(1.dp, AppColors.border, AppShapes.card).padding(12.dp),
        style = AppTypography.code, color = AppColors.textSecondary,
    )
}

/** ConflictContent with sample text and callbacks that do nothing, for the preview. */
@Composable
fun ConflictPreviewContent() =
    ConflictContent(PendingConflict("日记/周末计划.md", "周六去爬山，记得带水。", "周六在家读书，周日再去爬山。", "0000000"), {}, {}, {})
