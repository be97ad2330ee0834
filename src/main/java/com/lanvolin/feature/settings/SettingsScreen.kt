/*
 * Lists the account, the repository, some action rows and an auto-refresh toggle. Every value is
 * read from the settings flow, so the header and the switch follow changes. Navigation rows use
 * the one-argument SettingsRow, which adds a chevron and a divider, while the toggle row uses the
 * general overload with a toggleable modifier.
 */
package com.lanvolin.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.AppHorizontalDivider
import com.lanvolin.core.ui.ScreenHeader

@Composable
fun SettingsScreen(
    onSync: () -> Unit,
    onReplayOnboarding: () -> Unit,
    onOnboarding: () -> Unit,
    onOnboardingAgain: () -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
    val settings by AppGraph.settings.flow.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("设置")
        Column(Modifier.padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 12.dp)) {
            Text(settings.login, style = AppTypography.title, color = AppColors.textPrimary)
            Text(
                "${settings.owner}/${settings.repo} · ${settings.branch}",
                style = AppTypography.bodySmall, color = AppColors.textTertiary,
            )
        }
        SettingsRow("同步状态", onSync)
        SettingsRow("更新 Token", onReplayOnboarding)
        SettingsRow("重新设置仓库（清除本地数据）") {
            // Local data is cleared before navigating, so onboarding starts with an empty store.
            AppGraph.sync.clearLocal()
            onOnboarding()
        }
        SettingsRow("重新查看引导", onOnboardingAgain)
        // The whole row toggles; the switch only shows the value.
        val toggle = Modifier.toggleable(settings.autoRefresh, role = Role.Switch) {
            AppGraph.settings.setAutoRefresh(it)
            onShowSnackbar(if (it) "已开启自动刷新" else "已关闭自动刷新")
        }
        // The Switch gets null as its change callback, so taps reach the row's toggleable.
        SettingsRow("联网时自动刷新", toggle, 8.dp) {
            Switch(settings.autoRefresh, null, colors = SwitchDefaults.colors(checkedTrackColor = AppColors.accent))
        }
    }
}

/** A row that opens something, with a divider below it. */
@Composable
private fun SettingsRow(text: String, onClick: () -> Unit) {
    SettingsRow(text, Modifier.clickable(onClick = onClick), 15.dp) {
        Icon(AppIcons.chevronRight, null, Modifier.size(16.dp), AppColors.textMeta)
    }
    AppHorizontalDivider()
}

/** [text], then [end] at the far side; [action] makes the row clickable or toggleable. */
@Composable
private fun SettingsRow(text: String, action: Modifier, vertical: Dp, end: @Composable () -> Unit) = Row(
    Modifier.fillMaxWidth().then(action).padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = vertical),
    verticalAlignment = Alignment.CenterVertically,
) {
    // weight(1f) gives the text all remaining width and pushes end to the far side.
    Text(text, Modifier.weight(1f), AppColors.textPrimary, style = AppTypography.rowTitleSmall)
    end()
}
