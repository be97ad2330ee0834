/*
 * Loads a note into an editable draft, then on save sends the draft through the sync repository
 * and turns each SaveResult into a snackbar, the conflict screen or the settings screen.
 */
package com.lanvolin.feature.editor

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.ScreenHeader
import com.lanvolin.data.sync.SaveResult
import kotlinx.coroutines.launch

/** Edits one note's Markdown; [noteId] is the note's path in the repository. */
@Composable
fun EditorScreen(
    noteId: String,
    onBack: () -> Unit,
    onNavigateToConflict: () -> Unit,
    onOpenSettings: () -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
    // The draft survives configuration changes; null until the note has been loaded once.
    var draft by rememberSaveable(noteId) { mutableStateOf<String?>(null) }
    // Plain remember, so the flag resets on recreation; while it is true the save button is
    // disabled, so one tap cannot start two overlapping saves.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Loads only when no draft has survived, so a rotation keeps the user's edits; a note that
    // cannot be loaded opens as empty text.
    LaunchedEffect(noteId) { if (draft == null) draft = AppGraph.sync.note(noteId).orEmpty() }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("编辑 " + noteId.substringAfterLast('/').removeSuffix(".md"), onBack) {
            // The button stays disabled until the draft has loaded and while a save is running.
            TextButton({
                // Set before the coroutine starts, so a second tap in the same frame finds the
                // button already disabled.
                saving = true
                scope.launch {
                    when (AppGraph.sync.save(noteId, draft.orEmpty())) {
                        SaveResult.SAVED -> onShowSnackbar("已保存")
                        SaveResult.CONFLICT -> onNavigateToConflict()
                        SaveResult.UNAUTHORIZED -> {
                            onShowSnackbar("Token 已失效，请更新")
                            onOpenSettings()
                        }
                        SaveResult.OFFLINE -> onShowSnackbar("网络不可用，修改未保存")
                        SaveResult.FAILED -> onShowSnackbar("保存失败")
                    }
                    // Cleared only after the result has been handled, whichever branch ran.
                    saving = false
                }
            }, enabled = !saving && draft != null) { Text("保存") }
        }
        // Every keystroke replaces the whole draft, which rememberSaveable then keeps across
        // configuration changes.
        BasicTextField(
            draft.orEmpty(), { draft = it },
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 12.dp),
            textStyle = AppTypography.body.copy(color = AppColors.textPrimary),
            cursorBrush = SolidColor(AppColors.accent),
        )
    }
}
