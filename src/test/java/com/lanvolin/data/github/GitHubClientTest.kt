/*
 * Checks GitHubClient's calls against a GitHubStandIn serving a temporary folder. The folder holds
 * one note, plus a binary file whose folder name is non-ASCII and whose file name has a space, so
 * paths must survive the round trip. Every call uses token tok, repository me/notes and branch
 * main. Failures surface as a GitHubException carrying the HTTP status.
 */
package com.lanvolin.data.github

import com.lanvolin.stubs.GitHubStandIn
import java.nio.file.Files
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class GitHubClientTest {
    /**
     * Compared byte for byte after the round trip.
     */
    private val png = byteArrayOf(-119, 80, 78, 71, 0, -1)
    private val dir = Files.createTempDirectory("notes").toFile().apply {
        resolve("a.md").writeText("hello\n")
        resolve("图片").mkdir()
        resolve("图片/logo 1.png").writeBytes(png)
    }
    private val hub = GitHubStandIn(dir, "tok").start()
    private val client = GitHubClient(hub.baseUrl)

    @After fun tearDown() {
        hub.close()
        dir.deleteRecursively()
    }

    private fun <T> call(block: suspend GitHubClient.() -> T) = runBlocking { client.block() }
    private fun content(path: String) = call { content("tok", "me", "notes", path, "main") }
    /**
     * The new text is sent Base64-encoded, together with the sha the caller passes.
     */
    private fun put(path: String, sha: String) = call {
        val body = Base64.getEncoder().encodeToString("新内容".toByteArray())
        updateFile("tok", "me", "notes", path, UpdateFileRequestDto("Update", body, sha, "main"))
    }
    /**
     * Runs block, requires it to throw GitHubException, and returns that exception's status.
     */
    private fun status(block: () -> Unit) = assertThrows(GitHubException::class.java) { block() }.status

    @Test fun user() = assertEquals("tester", call { user("tok") }.login)

    @Test fun tree() {
        val tree = call { tree("tok", "me", "notes", "main") }.tree
        assertEquals("a.md blob, 图片 tree, 图片/logo 1.png blob", tree.joinToString { "${it.path} ${it.type}" })
        // git hash-object of "hello\n"
        assertEquals("ce013625030ba8dba906f756967f9e9ca394464a", tree[0].sha)
    }

    @Test fun content() = assertArrayEquals(png, content("图片/logo 1.png").bytes())

    @Test fun updateFile() {
        val updated = put("a.md", content("a.md").sha)
        // The sha returned by the write is the one a later read reports.
        assertEquals(content("a.md").sha, updated.newSha)
        // An empty sha creates a new file, and its missing folder, on the served side.
        put("新/b.md", "")
        assertEquals("新内容", dir.resolve("a.md").readText())
        assertEquals("新内容", dir.resolve("新/b.md").readText())
        assertEquals(409, status { put("a.md", "0".repeat(40)) })
    }

    @Test fun refusedToken() = assertEquals(401, status { call { user("wrong") } })
}
