/*
 * A stand-in for GitHub's REST API, used by tests and the README's start command; not part of the app.
 * It serves one branch whose files are the folder `root`: GET /user, the recursive git tree, file contents,
 * and PUT of a file (checked against its blob sha). Every request needs `Authorization: Bearer <token>`.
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
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class GitHubStandIn(
    private val root: File,
    private val token: String,
    private val login: String = "tester",
    private val branch: String = "main",
) : Closeable {
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    private val lock = Any()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): GitHubStandIn {
        pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val (status, body) = try { route(ex) } catch (e: Exception) { 500 to message(e.toString()) }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Pair<Int, JsonObject> {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return 401 to message("Bad credentials")
        val seg = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val get = ex.requestMethod == "GET"
        return synchronized(lock) {
            when {
                get && seg == listOf("user") -> 200 to buildJsonObject { put("login", login) }
                get && seg.size == 6 && seg[0] == "repos" && seg[3] == "git" && seg[4] == "trees" ->
                    if (seg[5] == branch) 200 to tree() else notFound()
                seg.size > 4 && seg[0] == "repos" && seg[3] == "contents" -> {
                    val path = seg.drop(4).joinToString("/")
                    when {
                        get -> if ((query["ref"] ?: branch) == branch) content(path) else notFound()
                        ex.requestMethod == "PUT" ->
                            update(path, Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject)
                        else -> notFound()
                    }
                }
                else -> notFound()
            }
        }
    }

    /** Every file and folder under root, sorted by path; a folder's sha covers its path and its children. */
    private fun tree(): JsonObject {
        val shas = HashMap<File, String>()
        fun shaOf(f: File): String = shas.getOrPut(f) {
            if (f.isFile) blobSha(f.readBytes())
            else sha1(("tree " + rel(f) + children(f).joinToString("") { "\n${it.name} ${shaOf(it)}" }).toByteArray())
        }
        val entries = root.walkTopDown().filter { it != root }.sortedBy { rel(it) }.map { f ->
            buildJsonObject {
                put("path", rel(f))
                put("type", if (f.isFile) "blob" else "tree")
                put("sha", shaOf(f))
                if (f.isFile) put("size", f.length())
            }
        }.toList()
        return buildJsonObject {
            put("sha", shaOf(root))
            put("tree", buildJsonArray { entries.forEach { add(it) } })
            put("truncated", false)
        }
    }

    private fun content(path: String): Pair<Int, JsonObject> {
        val f = File(root, path)
        if (!f.isFile) return notFound()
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
    private fun update(path: String, body: JsonObject): Pair<Int, JsonObject> {
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (field("branch").ifEmpty { branch } != branch) return notFound()
        val f = File(root, path)
        val current = if (f.isFile) blobSha(f.readBytes()) else ""
        if (field("sha") != current) return 409 to message("$path does not match ${field("sha")}")
        val bytes = Base64.getMimeDecoder().decode(field("content"))
        f.parentFile.mkdirs()
        f.writeBytes(bytes)
        val sha = blobSha(bytes)
        return 200 to buildJsonObject {
            putJsonObject("content") { put("path", path); put("sha", sha); put("size", bytes.size) }
            putJsonObject("commit") { put("sha", sha1("$path $sha ${field("message")}".toByteArray())) }
        }
    }

    private fun children(dir: File) = dir.listFiles().orEmpty().sortedBy { it.name }
    private fun rel(f: File) = f.relativeTo(root).invariantSeparatorsPath
    private fun notFound() = 404 to message("Not Found")
    private fun message(text: String) = buildJsonObject { put("message", text) }
    private fun blobSha(bytes: ByteArray) = sha1("blob ${bytes.size}\u0000".toByteArray() + bytes)
    private fun sha1(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
}
