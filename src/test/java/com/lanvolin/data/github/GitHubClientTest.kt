package com.lanvolin.data.github

import com.lanvolin.stubs.GitHubStandIn
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** GitHubClient against the local GitHub stand-in serving a temp folder. */
class GitHubClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, -1, 7)
    private lateinit var hub: GitHubStandIn
    private lateinit var client: GitHubClient

    @Before fun setUp() {
        File(tmp.root, "a.md").writeText("hello\n")
        File(tmp.root, "图片").mkdir()
        File(tmp.root, "图片/logo 1.png").writeBytes(png)
        hub = GitHubStandIn(tmp.root, "tok").start()
        client = GitHubClient(hub.baseUrl)
    }

    @After fun tearDown() = hub.close()

    private suspend fun put(path: String, text: String, sha: String): UpdatedFile {
        val body = Base64.getEncoder().encodeToString(text.toByteArray())
        return client.updateFile("tok", "me", "notes", path, UpdateFileRequestDto("Update", body, sha, "main"))
    }

    private fun status(block: suspend () -> Unit): Int =
        try { runBlocking { block() }; 200 } catch (e: GitHubException) { e.status }

    @Test fun user() = runBlocking<Unit> { assertEquals("tester", client.user("tok").login) }

    @Test fun tree() = runBlocking<Unit> {
        val tree = client.tree("tok", "me", "notes", "main").tree
        assertEquals(listOf("a.md" to "blob", "图片" to "tree", "图片/logo 1.png" to "blob"), tree.map { it.path to it.type })
        // git hash-object of "hello\n"
        assertEquals("ce013625030ba8dba906f756967f9e9ca394464a", tree[0].sha)
    }

    @Test fun content() = runBlocking<Unit> {
        assertArrayEquals(png, client.content("tok", "me", "notes", "图片/logo 1.png", "main").bytes())
    }

    @Test fun updateFile() = runBlocking<Unit> {
        val old = client.content("tok", "me", "notes", "a.md", "main").sha
        val updated = put("a.md", "新的内容", old)
        assertEquals("新的内容", File(tmp.root, "a.md").readText())
        assertEquals(client.content("tok", "me", "notes", "a.md", "main").sha, updated.newSha)
        put("新/b.md", "新文件", "")
        assertEquals("新文件", File(tmp.root, "新/b.md").readText())
    }

    @Test fun staleSha() = assertEquals(409, status { put("a.md", "x", "0".repeat(40)) })

    @Test fun refusedToken() = assertEquals(401, status { client.user("wrong") })
}
