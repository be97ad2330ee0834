/*
 * Shared setup for the UI and sync tests. StandInRule starts a GitHubStandIn over a temporary copy
 * of the notes and initialises AppGraph, and appRule launches MainActivity. The wait helpers poll
 * the UI while advancing the main looper. StandInRule must be ordered before appRule, because its
 * before() has to finish ahead of the activity's start.
 */
package com.lanvolin

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvolin.stubs.GitHubStandIn
import java.io.File
import java.time.Duration
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The token every GitHubStandIn here is started with; tests type it to pass the token check.
 */
const val TOKEN = "test-token"

/**
 * Serves a copy of stubs/notes with the GitHub stand-in and points the app at it. When [onboarded], the
 * settings and the downloaded copy are in place before the app starts, as after onboarding.
 */
class StandInRule(private val onboarded: Boolean) : ExternalResource() {
    /**
     * Made when the rule is constructed, so tests can reach it as standIn.dir; after() removes it.
     */
    val dir: File = Files.createTempDirectory("notes").toFile()
    private lateinit var server: GitHubStandIn

    override fun before() {
        // Copied afresh for each test, so one test's remote edits never reach another. The
        // relative path resolves against the working directory.
        File("stubs/notes").copyRecursively(dir, overwrite = true)
        server = GitHubStandIn(dir, TOKEN).start()
        // Set before AppGraph.init and before any activity starts.
        System.setProperty("lanvolin.github.api", server.baseUrl)
        AppGraph.init(ApplicationProvider.getApplicationContext<Context>())
        if (onboarded) {
            AppGraph.settings.setToken(TOKEN, "tester")
            AppGraph.settings.setRepo("me", "notes", "main")
            AppGraph.settings.setOnboarded(true)
            // Blocks until the first download ends, so the app starts with its local copy in
            // place.
            runBlocking { AppGraph.sync.refresh() }
        }
    }

    override fun after() {
        server.close()
        dir.deleteRecursively()
    }
}

/**
 * MainActivity's compose rule. Effects run on the main looper, as on a device: the test rule's own
 * dispatcher would resume them on the IO thread that finished a GitHub call.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)

/**
 * Waits for [condition], letting the main looper run the app's coroutines in between and move on
 * 100 ms each time, so that a snackbar's delayed dismissal comes.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    waitForIdle()
    condition()
}

/**
 * With substring, any node whose text contains text counts.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickText(text: String) {
    waitForText(text)
    // onNodeWithText needs exactly one match, so a label shown twice fails the click even after
    // the wait passed.
    onNodeWithText(text).performClick()
}
