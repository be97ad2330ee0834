package com.lanvolin.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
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
    val setAutoRefresh = { on: Boolean ->
        AppGraph.settings.setAutoRefresh(on)
        onShowSnackbar(if (on) "已开启自动刷新" else "已关闭自动刷新")
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenHeader("设置")
        Column(Modifier.padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 12.dp)) {
            Text(settings.login, style = AppTypography.title, color = AppColors.textPrimary)
            Text(
                "${settings.owner}/${settings.repo} · ${settings.branch}",
                style = AppTypography.bodySmall,
                color = AppColors.textTertiary,
            )
        }
        SettingsRow("同步状态", onSync)
        AppHorizontalDivider()
        SettingsRow("更新 Token", onReplayOnboarding)
        AppHorizontalDivider()
        SettingsRow("重新设置仓库（清除本地数据）") {
            AppGraph.sync.clearLocal()
            onOnboarding()
        }
        AppHorizontalDivider()
        SettingsRow("重新查看引导", onOnboardingAgain)
        AppHorizontalDivider()
        // The whole row toggles; the switch only shows the value.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(settings.autoRefresh, role = Role.Switch, onValueChange = setAutoRefresh)
                .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("联网时自动刷新", style = AppTypography.rowTitleSmall, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
            Switch(
                checked = settings.autoRefresh,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(checkedTrackColor = AppColors.accent),
            )
        }
    }
}

@Composable
private fun SettingsRow(text: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.screenPaddingHorizontal, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, style = AppTypography.rowTitleSmall, color = AppColors.textPrimary, modifier = Modifier.weight(1f))
        Icon(AppIcons.chevronRight, contentDescription = null, modifier = Modifier.size(16.dp), tint = AppColors.textMeta)
    }
}
