/*
 * A stand-in for GitHub's REST API, used by tests and the README's start command; not part of the app.
 * It serves the folder `root` as the one branch `branch` of any repository: GET /user, the recursive git tree, file
 * contents, and PUT of a file (checked against its blob sha). Every request needs `Authorization: Bearer <token>`.
 */
package com.lanvolin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.*

class GitHubStandIn(
    private val root: File,
    private val token: String,
    private val login: String = "tester",
    private val branch: String = "main",
) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Requests are served one at a time, on the server's own thread. */
    fun start(): GitHubStandIn = apply {
        server.createContext("/") { ex ->
            val (status, body) = route(ex)
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, JsonObject> {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return 401 to message("Bad credentials")
        val seg = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val path = seg.drop(4).joinToString("/")
        return when {
            seg == listOf("user") -> 200 to buildJsonObject { put("login", login) }
            // Owner and repository are ignored, and the listing is always recursive, whereas
            // GitHub lists only the top level without recursive=1.
            seg.getOrNull(4) == "trees" -> if (seg.getOrNull(5) == branch) 200 to tree() else 404 to message("Not Found")
            seg.getOrNull(3) != "contents" -> 404 to message("Not Found")
            ex.requestMethod == "PUT" -> update(path, ex.requestBody.readBytes().decodeToString())
            else -> content(path)
        }
    }

    /** Every file and folder under root, sorted by path. */
    private fun tree() = buildJsonObject {
        put("sha", shaOf(root))
        putJsonArray("tree") {
            root.walkTopDown().filter { it != root }.sortedBy { rel(it) }.forEach { f ->
                addJsonObject {
                    put("path", rel(f))
                    put("type", if (f.isFile) "blob" else "tree")
                    put("sha", shaOf(f))
                    if (f.isFile) put("size", f.length())
                }
            }
        }
    }

    private fun content(path: String): Pair<Int, JsonObject> {
        val f = File(root, path)
        if (!f.isFile) return 404 to message("Not Found")
        val bytes = f.readBytes()
        return 200 to buildJsonObject {
            put("path", path)
            put("sha", blobSha(bytes))
            put("size", bytes.size)
            put("content", Base64.getMimeEncoder(60, "\n".toByteArray()).encodeToString(bytes) + "\n")
            put("encoding", "base64")
        }
    }

    /** Writes the file when the given sha is its current blob sha, or empty for a new file; else 409. */
    private fun update(path: String, request: String): Pair<Int, JsonObject> {
        val body = Json.parseToJsonElement(request).jsonObject
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        val f = File(root, path)
        val current = if (f.isFile) shaOf(f) else ""
        if (field("sha") != current) return 409 to message("$path does not match ${field("sha")}")
        val bytes = Base64.getMimeDecoder().decode(field("content"))
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
        val sha = blobSha(bytes)
        return 200 to buildJsonObject {
            putJsonObject("content") { put("path", path); put("sha", sha); put("size", bytes.size) }
            // This is not a real git commit sha: it only hashes the path, blob sha and message.
            putJsonObject("commit") { put("sha", sha1("$path $sha ${field("message")}".toByteArray())) }
        }
    }

    /** A file's git blob sha; a folder's sha covers its path and its children. */
    private fun shaOf(f: File): String = if (f.isFile) blobSha(f.readBytes()) else {
        val children = f.listFiles().orEmpty().sortedBy { it.name }.joinToString("") { "\n${it.name} ${shaOf(it)}" }
        // Unlike a git tree sha, which hashes a binary object of modes, names and child shas, this
        // hashes the folder's path and child shas as text.
        sha1("tree ${rel(f)}$children".toByteArray())
    }

    private fun rel(f: File) = f.relativeTo(root).invariantSeparatorsPath
    private fun message(text: String) = buildJsonObject { put("message", text) }
    private fun blobSha(bytes: ByteArray) = sha1("blob ${bytes.size}\u0000".toByteArray() + bytes)
    private fun sha1(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
}
