package com.lanvolin.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
import com.lanvolin.core.ui.ScreenHeader
import com.lanvolin.core.ui.fadeUp
import com.lanvolin.core.ui.invokeComposable
import com.lanvolin.data.github.GitHubException
import com.lanvolin.data.github.userMessage
import kotlinx.coroutines.launch

/** The layout every onboarding step shares: header, body text, the step's content, error text and one button. */
@Composable
private fun Step(
    title: String,
    body: String,
    button: String?,
    onClick: () -> Unit,
    enabled: Boolean = true,
    error: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title)
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.screenPaddingHorizontal)
                .padding(bottom = AppSpacing.screenBottomPadding)
                .fadeUp(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(body, style = AppTypography.body, color = AppColors.textSecondary)
            content()
            if (error != null) Text(error, style = AppTypography.bodySmall, color = AppColors.danger)
            if (button != null) {
                Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(button) }
            }
        }
    }
}

@Composable
fun OnboardingWelcomeScreen(onStart: () -> Unit) = Step(
    title = "欢迎",
    body = "阅读、搜索和编辑 GitHub 仓库中的笔记。下载一次后，无需网络也能使用。",
    button = "开始",
    onClick = onStart,
)

fun OnboardingTokenScreen(onNext: () -> Unit, composer: Composer, changed: Int) =
    invokeComposable(composer, changed) { TokenContent(onNext) }

@Composable
private fun TokenContent(onNext: () -> Unit) {
    val scope = rememberCoroutineScope()
    var token by rememberSaveable { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Step(
        title = "连接 GitHub",
        body = "输入能访问笔记仓库的 GitHub 访问令牌，它只保存在本机。",
        button = if (checking) "验证中…" else "验证并继续",
        enabled = !checking,
        error = error,
        onClick = {
            // A blank field is refused here; nothing is sent.
            if (token.isBlank()) {
                error = "请输入 Token"
            } else {
                scope.launch {
                    checking = true
                    error = null
                    runCatching { AppGraph.github.user(token.trim()) }
                        .onSuccess { AppGraph.settings.setToken(token.trim(), it.login); onNext() }
                        .onFailure {
                            error = if (it is GitHubException && it.status == 401) "Token 无效，请检查后重试" else it.userMessage
                        }
                    checking = false
                }
            }
        },
    ) {
        OutlinedTextField(
            value = token,
            onValueChange = { token = it },
            label = { Text("GitHub Token") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

fun OnboardingRepoScreen(onNext: () -> Unit, composer: Composer, changed: Int) =
    invokeComposable(composer, changed) { RepoContent(onNext) }

@Composable
private fun RepoContent(onNext: () -> Unit) {
    val saved = AppGraph.settings.value
    var repo by rememberSaveable { mutableStateOf(if (saved.hasRepo) "${saved.owner}/${saved.repo}" else "") }
    var branch by rememberSaveable { mutableStateOf(saved.branch) }
    var error by remember { mutableStateOf<String?>(null) }
    Step(
        title = "选择仓库",
        body = "填写存放笔记的仓库和分支。",
        button = "下一步",
        error = error,
        onClick = {
            // Exactly two non-empty parts without spaces, and a branch.
            val parts = repo.trim().split('/')
            val valid = parts.size == 2 && parts.all { it.isNotEmpty() && it.none(Char::isWhitespace) }
            if (!valid || branch.isBlank()) {
                error = "请输入 owner/name 形式的仓库"
            } else {
                AppGraph.settings.setRepo(parts[0], parts[1], branch.trim())
                onNext()
            }
        },
    ) {
        OutlinedTextField(repo, { repo = it }, Modifier.fillMaxWidth(), label = { Text("仓库（owner/name）") }, singleLine = true)
        OutlinedTextField(branch, { branch = it }, Modifier.fillMaxWidth(), label = { Text("分支") }, singleLine = true)
    }
}

fun OnboardingConfirmScreen(onNext: () -> Unit, composer: Composer, changed: Int) =
    invokeComposable(composer, changed) { ConfirmContent(onNext) }

@Composable
private fun ConfirmContent(onNext: () -> Unit) {
    val s by AppGraph.settings.flow.collectAsState()
    Step(title = "确认", body = "将从以下仓库下载全部笔记。", button = "开始下载", onClick = onNext) {
        InfoRow("账号", s.login)
        InfoRow("仓库", "${s.owner}/${s.repo}")
        InfoRow("分支", s.branch)
    }
}

@Composable
private fun InfoRow(label: String, value: String) = Row {
    Text(label, style = AppTypography.bodySmall, color = AppColors.textTertiary, modifier = Modifier.width(56.dp))
    Text(value, style = AppTypography.bodySmall, color = AppColors.textPrimary)
}

@Composable
fun DownloadScreen(onDone: () -> Unit) {
    var done by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each retry bumps the attempt, which restarts the download.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        error = null
        AppGraph.sync.refresh { d, t -> done = d; total = t }
            .onSuccess { onDone() }
            .onFailure { error = it.userMessage }
    }
    Step(
        title = "下载笔记",
        body = if (error == null) "正在下载笔记 $done/$total" else "下载失败",
        button = if (error == null) null else "重试",
        onClick = { attempt++ },
        error = error,
    ) {
        // Until the index arrives the total is unknown, so the bar is indeterminate.
        when {
            error != null -> {}
            total == 0 -> LinearProgressIndicator(Modifier.fillMaxWidth())
            else -> LinearProgressIndicator({ done / total.toFloat() }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun DoneScreen(onFinish: () -> Unit) = Step(
    title = "下载完成",
    body = "笔记已全部下载，现在可以离线阅读。",
    button = "进入笔记",
    onClick = {
        AppGraph.settings.setOnboarded(true)
        onFinish()
    },
)
