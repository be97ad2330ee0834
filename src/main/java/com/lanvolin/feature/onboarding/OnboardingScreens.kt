/*
 * Builds the onboarding flow on one shared Step layout: welcome, token check, repository choice,
 * confirmation, download and done. Each step writes its result into settings before it calls its
 * next callback, so later steps read what earlier ones saved. The confirm screen shows the login
 * from the token step and the repository from the repo step. Onboarding is marked finished only
 * when the user leaves the done screen.
 */
package com.lanvolin.feature.onboarding

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.*
import com.lanvolin.data.github.*
import kotlinx.coroutines.launch

/** The layout every onboarding step shares: header, body text, the step's content, error text and one button. */
@Composable
private fun Step(
    title: String, body: String, button: String?, onClick: () -> Unit,
    enabled: Boolean = true, error: String? = null, content: @Composable ColumnScope.() -> Unit = {},
) = Column(Modifier.fillMaxSize()) {
    ScreenHeader(title)
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.screenPaddingHorizontal).padding(bottom = AppSpacing.screenBottomPadding)
            .fadeUp(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(body, style = AppTypography.body, color = AppColors.textSecondary)
        content()
        if (error != null) Text(error, style = AppTypography.bodySmall, color = AppColors.danger)
        // A null label hides the button, as the download screen does while no error is shown.
        if (button != null) Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(button) }
    }
}

@Composable
fun OnboardingWelcomeScreen(onStart: () -> Unit) =
    Step("欢迎", "阅读、搜索和编辑 GitHub 仓库中的笔记。下载一次后，无需网络也能使用。", "开始", onStart)

fun OnboardingTokenScreen(onNext: () -> Unit, composer: Composer, changed: Int) = invokeComposable(composer, changed) {
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed token across configuration changes, while checking and
    // error start fresh.
    var token by rememberSaveable { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // While a check runs, the button shows the checking label and is disabled, so a second tap
    // cannot start a parallel request.
    Step("连接 GitHub", "输入能访问笔记仓库的 GitHub 访问令牌，它只保存在本机。", if (checking) "验证中…" else "验证并继续", {
        // A blank field is refused here; nothing is sent.
        if (token.isBlank()) error = "请输入 Token" else scope.launch {
            checking = true
            error = null
            // The token is trimmed both for the check and for storage. On success the login
            // returned by the lookup is saved with it before onNext.
            runCatching { AppGraph.github.user(token.trim()) }
                .onSuccess { AppGraph.settings.setToken(token.trim(), it.login); onNext() }
                .onFailure { error = if (it is GitHubException && it.status == 401) "Token 无效，请检查后重试" else it.userMessage }
            // Runs after either outcome and enables the button again; on success onNext has
            // already been called.
            checking = false
        }
    }, !checking, error) {
        OutlinedTextField(
            token, { token = it }, Modifier.fillMaxWidth(), label = { Text("GitHub Token") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
    }
}

fun OnboardingRepoScreen(onNext: () -> Unit, composer: Composer, changed: Int) = invokeComposable(composer, changed) {
    val saved = AppGraph.settings.value
    // Prefills from saved settings: for example, owner "a" and repo "b" give "a/b", and the branch
    // field starts from the saved branch.
    var repo by rememberSaveable { mutableStateOf(if (saved.hasRepo) "${saved.owner}/${saved.repo}" else "") }
    var branch by rememberSaveable { mutableStateOf(saved.branch) }
    var error by remember { mutableStateOf<String?>(null) }
    Step("选择仓库", "填写存放笔记的仓库和分支。", "下一步", {
        // Exactly two non-empty parts without spaces, and a branch.
        val parts = repo.trim().split('/')
        // Example: " me/notes " trims and splits into ["me","notes"] and is accepted. "me/notes/x"
        // has three parts and "me/ notes" has a space, so both are refused, as is a blank branch.
        if (parts.size != 2 || parts.any { it.isEmpty() || it.any(Char::isWhitespace) } || branch.isBlank()) {
            error = "请输入 owner/name 形式的仓库"
        } else {
            // Saves owner, name and the trimmed branch before moving on.
            AppGraph.settings.setRepo(parts[0], parts[1], branch.trim())
            onNext()
        }
    }, error = error) {
        OutlinedTextField(repo, { repo = it }, Modifier.fillMaxWidth(), label = { Text("仓库（owner/name）") }, singleLine = true)
        OutlinedTextField(branch, { branch = it }, Modifier.fillMaxWidth(), label = { Text("分支") }, singleLine = true)
    }
}

fun OnboardingConfirmScreen(onNext: () -> Unit, composer: Composer, changed: Int) = invokeComposable(composer, changed) {
    // Collects settings as a flow, so the rows show what the earlier steps saved.
    val s by AppGraph.settings.flow.collectAsState()
    Step("确认", "将从以下仓库下载全部笔记。", "开始下载", onNext) {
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
    // Runs once on entry and again whenever attempt changes. Clearing error first hides the retry
    // button and brings back the progress text.
    LaunchedEffect(attempt) {
        error = null
        // The callback reports done and total as the download goes on; on success the flow moves
        // on through onDone.
        AppGraph.sync.refresh { d, t -> done = d; total = t }
            .onSuccess { onDone() }.onFailure { error = it.userMessage }
    }
    val body = if (error == null) "正在下载笔记 $done/$total" else "下载失败"
    Step("下载笔记", body, error?.let { "重试" }, { attempt++ }, error = error) {
        // Until the index arrives the total is unknown, so the bar is indeterminate.
        when {
            error != null -> {}
            // This branch keeps a zero total out of the division; for example, 3 of 12 gives a
            // progress of 0.25.
            total == 0 -> LinearProgressIndicator(Modifier.fillMaxWidth())
            else -> LinearProgressIndicator({ done / total.toFloat() }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun DoneScreen(onFinish: () -> Unit) = Step("下载完成", "笔记已全部下载，现在可以离线阅读。", "进入笔记", {
    // The onboarded flag is set only here, so leaving at any earlier step leaves onboarding
    // unfinished.
    AppGraph.settings.setOnboarded(true)
    onFinish()
})
