/*
 * Shows the sync status as a large icon, title and subtitle, with a refresh-now button and, during
 * a conflict, a button to resolve it. Status and settings are collected as state, so the hero
 * follows status changes from any refresh, including one started here.
 */
package com.lanvolin.feature.sync

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.*
import com.lanvolin.data.github.userMessage
import com.lanvolin.model.SyncStatus
import com.lanvolin.util.Format
import kotlinx.coroutines.launch

/** The sync screen in the compiler's output form; 8 set in [defaultMask] means [modifier] takes its default. */
fun SyncScreen(
    onBack: () -> Unit,
    onConflict: () -> Unit,
    onShowSnackbar: (String) -> Unit,
    modifier: Modifier?,
    composer: Composer,
    changed: Int,
    defaultMask: Int,
) = invokeComposable(composer, changed) {
    val status by AppGraph.sync.status.collectAsState()
    val settings by AppGraph.settings.flow.collectAsState()
    val scope = rememberCoroutineScope()
    // Every subtitle ends with the last refresh time, or the not-yet-refreshed text when
    // relativeTime returns null.
    val hero = status.hero(Format.relativeTime(settings.lastRefresh)?.let { "上次刷新：$it" } ?: "尚未刷新")
    // Example: with mask 8 the modifier parameter is ignored, and with mask 0 a null modifier also
    // falls back to Modifier.
    Column((if (defaultMask and 8 != 0) Modifier else modifier ?: Modifier).fillMaxSize()) {
        ScreenHeader("同步", onBack)
        Column(
            Modifier.fillMaxWidth().padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 32.dp).fadeUp(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title beside the icon says the same, so the icon has no description.
            if (hero.spinning) SpinningIcon(hero.icon, hero.iconTint, 56.dp, null)
            else Icon(hero.icon, contentDescription = null, Modifier.size(56.dp), tint = hero.iconTint)
            Text(hero.title, style = AppTypography.display, color = AppColors.textPrimary)
            Text(hero.subtitle, style = AppTypography.bodySmall, color = AppColors.textTertiary, textAlign = TextAlign.Center)
            // The refresh is awaited in the screen's scope; a failure shows its userMessage and
            // success shows the refreshed message.
            Button({ scope.launch { onShowSnackbar(AppGraph.sync.refresh().exceptionOrNull()?.userMessage ?: "已刷新") } }) {
                Text("立即刷新")
            }
            // Shown only while the status is CONFLICT.
            if (status == SyncStatus.CONFLICT) OutlinedButton(onConflict) { Text("处理冲突") }
        }
    }
}

// Per status: icon, title, subtitle (ending with the last refresh), tint, and whether it spins.
private fun SyncStatus.hero(lastRefresh: String) = when (this) {
    // Only REFRESHING spins. Failures and conflicts use the danger tint, and offline uses the
    // muted meta tint.
    SyncStatus.UPDATED -> HeroSpec(AppIcons.checkCircle, "已是最新", "已与仓库同步 · $lastRefresh", AppColors.accent, false)
    SyncStatus.REFRESHING -> HeroSpec(AppIcons.refresh, "正在刷新…", "正在下载有变动的笔记 · $lastRefresh", AppColors.accent, true)
    SyncStatus.OFFLINE -> HeroSpec(AppIcons.cloudOff, "离线", "网络不可用，可继续阅读离线副本 · $lastRefresh", AppColors.textMeta, false)
    SyncStatus.REFRESH_FAILED -> HeroSpec(AppIcons.alert, "刷新失败", "请检查 Token 与仓库设置 · $lastRefresh", AppColors.danger, false)
    SyncStatus.CONFLICT -> HeroSpec(AppIcons.alert, "有冲突", "有修改与远端版本冲突，需要处理 · $lastRefresh", AppColors.danger, false)
}
