/*
 * Calls GitHub's REST API: each typed call builds a path, the private call sends it with the token
 * on the IO dispatcher and returns the body text, and a lenient JSON instance decodes the result.
 * Any non-2xx status becomes a GitHubException that carries the status, which callers and
 * userMessage use to decide what to report.
 */
package com.lanvolin.data.github

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** A reply other than 2xx; status tells a refused token (401), a stale sha (409) and others apart. */
class GitHubException(val status: Int, message: String) : IOException(message)

/** GitHub's REST API over HttpURLConnection, with the token sent as `Authorization: Bearer`. */
class GitHubClient(private val baseUrl: String) {
    /**
     * ignoreUnknownKeys lets the DTOs declare only the fields the app reads, although the replies
     * carry many more.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun user(token: String): UserDto = json.decodeFromString(call("GET", "/user", token))

    suspend fun tree(token: String, owner: String, repo: String, branch: String): TreeResponseDto =
        json.decodeFromString(call("GET", "/repos/$owner/$repo/git/trees/${encode(branch)}?recursive=1", token))

    suspend fun content(token: String, owner: String, repo: String, path: String, ref: String): ContentItemDto =
        json.decodeFromString(call("GET", "/repos/$owner/$repo/contents/${encodePath(path)}?ref=${encode(ref)}", token))

    suspend fun updateFile(
        token: String,
        owner: String,
        repo: String,
        path: String,
        request: UpdateFileRequestDto,
    ): UpdatedFile {
        val body = json.encodeToString(UpdateFileRequestDto.serializer(), request)
        val reply: UpdateFileResponseDto =
            json.decodeFromString(call("PUT", "/repos/$owner/$repo/contents/${encodePath(path)}", token, body))
        // A 2xx reply without the new file sha is raised as a GitHubException with status 200, so
        // callers handle it like an HTTP error rather than as a success.
        val newSha = reply.content?.sha ?: throw GitHubException(200, "回复中缺少文件 sha")
        return UpdatedFile(newSha, reply.commit?.sha)
    }

    private suspend fun call(method: String, path: String, token: String, body: String? = null): String =
        withContext(Dispatchers.IO) {
            // trimEnd prevents a double slash when the base ends in one: a base ending in /v3/
            // plus /user gives /v3/user.
            val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Accept", "application/vnd.github+json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read, because reading the status
                    // sends the request and closes off the output stream; toByteArray encodes as
                    // UTF-8, matching the charset header.
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = conn.responseCode
                if (status !in 200..299) {
                    // The error body is optional: a missing stream gives empty text, and only its
                    // first 200 characters go into the message.
                    val text = conn.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
                    throw GitHubException(status, "HTTP $status ${text.take(200)}")
                }
                conn.inputStream.use { it.readBytes().decodeToString() }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * URLEncoder encodes form data and turns spaces into +, so each + is swapped for %20 to get
     * path encoding: my notes becomes my%20notes, and a literal + was already sent out as %2B.
     */
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * Each segment is encoded on its own so the slashes survive: a/b c.md becomes a/b%20c.md.
     */
    private fun encodePath(path: String) = path.split('/').joinToString("/") { encode(it) }
}

/** The file's bytes, from the base64 content that GitHub breaks into lines. */
fun ContentItemDto.bytes(): ByteArray = Base64.getMimeDecoder().decode(content.orEmpty())

/** A message for the user, in the app's language, for a failed GitHub call. */
val Throwable.userMessage: String
    get() = when {
        // 401 and 404 get their own messages, any other HTTP status is reported with its number,
        // and every other throwable is reported as a network problem.
        this is GitHubException && status == 401 -> "Token 无效或已过期"
        this is GitHubException && status == 404 -> "仓库、分支或文件不存在"
        this is GitHubException -> "GitHub 返回错误 $status"
        else -> "网络不可用，请稍后重试"
    }
