/*
 * Drives the app through its jobs after onboarding, each test starting from MainActivity and
 * acting by taps and typing. StandInRule runs first: it serves a fresh copy of stubs/notes, stores
 * the token and repository, and downloads the copy. As a result, the activity that appRule
 * launches afterwards opens on the home screen. Tests write into the served folder to make remote
 * edits the app hasn't seen. They then check both the labels shown and what AppGraph.store or the
 * served files hold.
 */
package com.lanvolin

import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs after onboarding, each from MainActivity's start, against the stand-in serving stubs/notes. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    @get:Rule(order = 0)
    val standIn = StandInRule(onboarded = true)

    @get:Rule(order = 1)
    val rule = appRule()

    /**
     * Changes README.md on the served side only. The app's copy and its sha stay as they were
     * until a refresh or a save.
     */
    private fun remote(text: String) = File(standIn.dir, "README.md").writeText(text)

    /**
     * Waits for the editor's text field, replaces its whole text and taps the save label.
     */
    private fun editTo(text: String) {
        rule.waitFor { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.clickText("保存")
    }

    @Test
    fun homeShowsTheRepositoryAndTabsComeBackWhereTheyWere() {
        rule.waitForText("me/notes")
        rule.waitForText("已更新")
        // The last refresh is the one StandInRule.before ran just before the activity started.
        rule.waitForText("上次刷新：刚刚")
        rule.clickText("笔记")
        rule.clickText("docs")
        rule.waitForText("Guide")
        rule.clickText("搜索")
        rule.waitForText("搜索笔记")
        rule.clickText("笔记")
        // After the round trip through the tabs, the files tab is still inside docs, where
        // manual.pdf lies.
        rule.waitForText("manual.pdf")
        // The open folder leaves the index: the browser goes back to the root.
        File(standIn.dir, "docs").deleteRecursively()
        // Runs blocking and outside the UI, so the index no longer has docs when the UI is next
        // checked.
        runBlocking { AppGraph.sync.refresh() }
        rule.waitForText("README")
    }

    @Test
    fun filesOpenNotesImagesAndAttachments() {
        rule.clickText("笔记")
        rule.clickText("docs")
        rule.clickText("manual.pdf")
        rule.waitForText("V1 仅支持阅读 Markdown 笔记")
        rule.onNodeWithContentDescription("返回上一层").performClick()
        rule.clickText("assets")
        rule.clickText("logo.png")
        // Opening the image must have stored the file locally.
        rule.waitFor { AppGraph.store.file("assets/logo.png") != null }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.clickText("全部笔记")
        rule.clickText("README")
        rule.waitForText("欢迎")
    }

    @Test
    fun searchFindsWordsInsideNotes() {
        rule.clickText("搜索")
        rule.onNodeWithText("搜索笔记").performTextInput("离线阅读")
        rule.clickText("Guide")
        rule.waitForText("指南")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("不存在的词")
        rule.waitForText("没有找到匹配的笔记")
    }

    @Test
    fun settingsRowsDoWhatTheySay() {
        rule.clickText("设置")
        rule.clickText("联网时自动刷新")
        rule.waitForText("已关闭自动刷新")
        assertFalse(AppGraph.settings.value.autoRefresh)
        rule.clickText("同步状态")
        rule.waitForText("立即刷新")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.clickText("更新 Token")
        rule.onNodeWithText("GitHub Token").performTextInput(TOKEN)
        rule.clickText("验证并继续")
        rule.waitForText("Token 已更新")
        rule.clickText("重新查看引导")
        rule.waitForText("开始")
        // Revisiting onboarding keeps the downloaded index, unlike the reset row in the next test.
        assertNotNull(AppGraph.store.index.value)
    }

    @Test
    fun resetRowClearsTheLocalCopy() {
        rule.clickText("设置")
        rule.clickText("重新设置仓库（清除本地数据）")
        rule.waitForText("开始")
        assertNull(AppGraph.store.index.value)
        assertFalse(AppGraph.settings.value.isOnboarded)
    }

    @Test
    fun readerRendersTheNoteAndFollowsItsLinks() {
        rule.clickText("笔记")
        rule.clickText("README")
        rule.waitForText("示例", substring = true)
        rule.clickText("网站")
        // Robolectric records the started activity instead of running it, so the address the link
        // opened can be read back.
        assertEquals(Uri.parse("https://example.com"), shadowOf(rule.activity).nextStartedActivity.data)
        rule.onNodeWithContentDescription("logo.png").performClick()
        rule.waitForText("logo.png")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.clickText("安装指南")
        rule.waitForText("下载一次后即可离线阅读。", substring = true)
        rule.waitForText("val ready = true", substring = true)
    }

    @Test
    fun editorSavesMeetsConflictsAndRefusedTokens() {
        rule.clickText("笔记")
        rule.clickText("README")
        rule.onNodeWithContentDescription("编辑").performClick()
        editTo("# 新标题\n")
        rule.waitForText("已保存")
        assertEquals("# 新标题\n", File(standIn.dir, "README.md").readText())
        // The served file now differs from what the app last fetched, so the next save meets a
        // conflict. The test leaves the conflict prompt, saves again and keeps its own text, which
        // must then be on the served side.
        remote("# 远端\n")
        editTo("# 我的\n")
        rule.clickText("返回编辑")
        rule.clickText("保存")
        rule.clickText("保留我的")
        rule.waitForText("已保留我的版本")
        assertEquals("# 我的\n", File(standIn.dir, "README.md").readText())
        // A token the GitHubStandIn wasn't started with: the next save must lead back to token
        // entry.
        AppGraph.settings.setToken("bad-token", "tester")
        editTo("# 再改\n")
        rule.waitForText("GitHub Token")
    }

    @Test
    fun syncScreenRefreshesAndLeadsToTheConflict() {
        // Tapping the home status label opens the sync screen; nothing has changed remotely yet.
        rule.clickText("已更新")
        rule.waitForText("已是最新")
        remote("# 远端新版\n")
        rule.clickText("立即刷新")
        rule.waitForText("已刷新")
        assertEquals("# 远端新版\n", AppGraph.store.note("README.md"))
        remote("# 又变了\n")
        // A save made directly against a changed remote file leaves a conflict for the sync screen
        // to resolve. Taking the remote side must then replace the local note.
        runBlocking { AppGraph.sync.save("README.md", "# 草稿\n") }
        rule.clickText("处理冲突")
        rule.clickText("采用远端")
        rule.waitForText("已采用远端版本")
        assertEquals("# 又变了\n", AppGraph.store.note("README.md"))
    }
}
