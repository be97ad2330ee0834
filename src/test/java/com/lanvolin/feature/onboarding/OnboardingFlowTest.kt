/*
 * Runs onboarding through the UI, with StandInRule set not to pre-onboard, so the app opens on the
 * welcome screen while the GitHubStandIn already serves. One test goes from token through
 * repository and download to home, then checks the saved settings and a downloaded note. The other
 * checks that an empty or wrong token is refused and never stored.
 */
package com.lanvolin.feature.onboarding

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanvolin.AppGraph
import com.lanvolin.appRule
import com.lanvolin.StandInRule
import com.lanvolin.TOKEN
import com.lanvolin.clickText
import com.lanvolin.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    @get:Rule(order = 0)
    val standIn = StandInRule(onboarded = false)

    @get:Rule(order = 1)
    val rule = appRule()

    private fun enterToken(token: String) {
        rule.clickText("开始")
        // An empty token skips typing, so the empty-field message appears.
        if (token.isNotEmpty()) rule.onNodeWithText("GitHub Token").performTextInput(token)
        rule.clickText("验证并继续")
    }

    @Test
    fun onboardsFromWelcomeToHome() {
        enterToken(TOKEN)
        rule.waitForText("仓库（owner/name）")
        // No slash, so the repository format check must refuse it.
        rule.onNodeWithText("仓库（owner/name）").performTextInput("me notes")
        rule.clickText("下一步")
        rule.waitForText("请输入 owner/name 形式的仓库")
        rule.onNodeWithText("仓库（owner/name）").performTextReplacement("me/notes")
        rule.clickText("下一步")
        // The account login, tester, is shown before the download starts.
        rule.waitForText("tester")
        rule.clickText("开始下载")
        rule.clickText("进入笔记")
        rule.waitForText("me/notes", substring = true)
        val s = AppGraph.settings.value
        assertTrue(s.isOnboarded)
        // The branch comes out as main even though only owner and name were typed.
        assertEquals(listOf("me", "notes", "main"), listOf(s.owner, s.repo, s.branch))
        assertEquals("# 指南", AppGraph.store.note("docs/Guide.md")?.lines()?.first())
    }

    @Test
    fun refusesEmptyAndWrongTokens() {
        enterToken("")
        rule.waitForText("请输入 Token")
        rule.onNodeWithText("GitHub Token").performTextInput("wrong")
        rule.clickText("验证并继续")
        rule.waitForText("Token 无效，请检查后重试")
        assertFalse(AppGraph.settings.value.token.isNotEmpty())
    }
}
