/*
 * Exercises AppGraph.sync against a served copy that StandInRule has already downloaded. It covers
 * refreshing, saving with a stale sha, resolving the conflict either way, and refreshing when the
 * network returns. Remote edits are made by writing into standIn.dir, so the app learns of them
 * only through a refresh or a refused save.
 */
package com.lanvolin.data.sync

import com.lanvolin.AppGraph
import com.lanvolin.StandInRule
import com.lanvolin.toNetworkRecoveryTriggers
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    @get:Rule
    val standIn = StandInRule(onboarded = true)

    /**
     * Getters, because StandInRule initialises AppGraph again before each test, after this object
     * is built.
     */
    private val sync get() = AppGraph.sync
    private val store get() = AppGraph.store

    private fun remote(path: String, text: String) = File(standIn.dir, path).writeText(text)

    @Test
    fun refreshFetchesOnlyNotesWhoseShaChanged() = runBlocking {
        // A kept note whose sha still matches the remote one is not fetched again.
        store.saveNote("docs/Guide.md", "kept", store.noteSha("docs/Guide.md")!!)
        remote("README.md", "# 新版本\n")
        var progress = 0 to 0
        // Only README.md changed remotely, so the progress callback ends at one done of one.
        sync.refresh { done, total -> progress = done to total }.getOrThrow()
        assertEquals("kept", store.note("docs/Guide.md"))
        assertEquals("# 新版本\n", store.note("README.md"))
        assertEquals(1 to 1, progress)
    }

    @Test
    fun staleShaKeepsTheDraftAsConflictUntilResolved() = runBlocking {
        remote("README.md", "theirs")
        // The app still holds the old sha, so the save is refused as a conflict, and the conflict
        // keeps the remote text.
        assertEquals(SaveResult.CONFLICT, sync.save("README.md", "mine"))
        assertEquals("theirs", sync.conflict.value!!.theirs)
        sync.takeTheirs()
        assertEquals("theirs", store.note("README.md"))
        assertNull(sync.conflict.value)
        remote("README.md", "theirs again")
        // The remote changed again, so a new conflict arises. keepMine then writes the draft to
        // both sides and clears the conflict.
        assertEquals(SaveResult.CONFLICT, sync.save("README.md", "mine"))
        assertEquals(SaveResult.SAVED, sync.keepMine())
        assertEquals("mine", File(standIn.dir, "README.md").readText())
        assertEquals("mine", store.note("README.md"))
        assertNull(sync.conflict.value)
    }

    @Test
    fun recoveryTriggersSkipTheFirstTrueAndFireOncePerRecovery() = runBlocking {
        // true,true gives 0, because the first true is skipped and no false comes before the
        // second. false,true,true gives 1, because repeated trues count once.
        // true,false,true,false,true gives 2, one for each false followed by a true.
        assertEquals(0, flowOf(true, true).toNetworkRecoveryTriggers().toList().size)
        assertEquals(1, flowOf(false, true, true).toNetworkRecoveryTriggers().toList().size)
        assertEquals(2, flowOf(true, false, true, false, true).toNetworkRecoveryTriggers().toList().size)
    }

    @Test
    fun autoRefreshRunsOnRecoveryOnlyWhenTheSettingIsOn() = runBlocking {
        val online = MutableStateFlow(true)
        // Watches online in this scope; it is cancelled at the end so the watch ends with the
        // test.
        val watcher = AppGraph.watchNetwork(online, this)
        remote("README.md", "# 远端更新\n")
        suspend fun reconnect() {
            online.value = false
            // Each yield lets the watcher see one value before the next. A StateFlow collector can
            // miss a value replaced before it runs, and a missed false would hide the recovery.
            yield()
            online.value = true
            yield()
        }
        AppGraph.settings.setAutoRefresh(false)
        reconnect()
        delay(500)
        // Still the stubs' README: with the setting off, the reconnect didn't refresh.
        assertEquals("# 欢迎", store.note("README.md")!!.lines().first())
        AppGraph.settings.setAutoRefresh(true)
        reconnect()
        // Polls every 50 ms for up to 10 s; the assertion below then reports a timeout as a
        // failure.
        withTimeoutOrNull(10_000) { while (store.note("README.md") != "# 远端更新\n") delay(50) }
        assertEquals("# 远端更新\n", store.note("README.md"))
        watcher.cancel()
    }
}
