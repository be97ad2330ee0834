/*
 * Ties the settings, the GitHub client and the local store together: refresh copies the
 * repository's index and its changed notes, note and file read through the local copy, and save
 * writes a note back with the sha it was based on. Four state flows are combined into one
 * SyncStatus. A save rejected for a stale sha becomes a pending conflict, which keepMine or
 * takeTheirs resolves.
 */
package com.lanvolin.data.sync

import com.lanvolin.data.github.GitHubClient
import com.lanvolin.data.github.GitHubException
import com.lanvolin.data.github.UpdateFileRequestDto
import com.lanvolin.data.github.bytes
import com.lanvolin.data.metadata.LocalStore
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import com.lanvolin.data.settings.SettingsStore
import com.lanvolin.model.SyncStatus
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** A save that met a newer remote version: my draft, and the remote's text and sha. */
data class PendingConflict(val path: String, val mine: String, val theirs: String, val theirsSha: String)

enum class SaveResult { SAVED, CONFLICT, UNAUTHORIZED, OFFLINE, FAILED }

/** Keeps the offline copy in step with the repository, and saves notes back to it. */
class SyncRepository(
    private val settings: SettingsStore,
    private val github: GitHubClient,
    private val store: LocalStore,
    isOnline: StateFlow<Boolean>,
    scope: CoroutineScope,
) {
    private val refreshing = MutableStateFlow(false)
    /**
     * The last refresh error, cleared by a successful refresh or clearLocal; save errors are never
     * recorded here.
     */
    private val failure = MutableStateFlow<Throwable?>(null)
    private val _conflict = MutableStateFlow<PendingConflict?>(null)
    val conflict: StateFlow<PendingConflict?> = _conflict

    /**
     * Shared eagerly on the given scope with UPDATED as the first value, so status has a value
     * before anything collects it.
     */
    val status: StateFlow<SyncStatus> = combine(refreshing, failure, _conflict, isOnline) { busy, error, conflict, online ->
        when {
            // The order of the branches sets priority: a pending conflict shows even during a
            // refresh, and a refresh shows even while offline. A non-HTTP error such as a timeout
            // counts as OFFLINE, while an HTTP error reply gives REFRESH_FAILED.
            conflict != null -> SyncStatus.CONFLICT
            busy -> SyncStatus.REFRESHING
            !online || (error != null && error !is GitHubException) -> SyncStatus.OFFLINE
            error != null -> SyncStatus.REFRESH_FAILED
            else -> SyncStatus.UPDATED
        }
    }.stateIn(scope, SharingStarted.Eagerly, SyncStatus.UPDATED)

    /** Downloads the index, then each note whose sha differs from the kept one, reporting (done, total). */
    suspend fun refresh(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Result<Unit> {
        // Settings are read once, so a single refresh uses the same token, repository and branch
        // throughout.
        val s = settings.value
        refreshing.value = true
        return try {
            val entries = github.tree(s.token, s.owner, s.repo, s.branch).tree.map(RepoEntryEntity::from)
            // Only Markdown entries whose sha differs from the kept one are downloaded, so a note
            // already held at that sha costs no request.
            val changed = entries.filter { it.kind == EntryKind.MARKDOWN && store.noteSha(it.path) != it.sha }
            // Progress starts at zero before any download: with three changed notes the callback
            // sees (0,3), (1,3), (2,3) and (3,3).
            onProgress(0, changed.size)
            changed.forEachIndexed { i, entry ->
                val item = github.content(s.token, s.owner, s.repo, entry.path, s.branch)
                store.saveNote(entry.path, item.bytes().decodeToString(), item.sha)
                onProgress(i + 1, changed.size)
            }
            // The index is saved only after every changed note has been stored, so a failed
            // refresh keeps the previous index, while notes fetched before the failure stay saved.
            store.saveIndex(entries)
            settings.setLastRefresh(System.currentTimeMillis())
            failure.value = null
            Result.success(Unit)
        } catch (e: IOException) {
            failure.value = e
            Result.failure(e)
        } finally {
            refreshing.value = false
        }
    }

    /** A note's text: the kept copy, else fetched and kept; null when neither can be had. */
    suspend fun note(path: String): String? = store.note(path) ?: try {
        // A network or HTTP failure returns null, the same as a note that does not exist.
        val s = settings.value
        val item = github.content(s.token, s.owner, s.repo, path, s.branch)
        item.bytes().decodeToString().also { store.saveNote(path, it, item.sha) }
    } catch (e: IOException) {
        null
    }

    /** A file's bytes, such as an image: the kept copy, else fetched and kept; null when neither. */
    suspend fun file(path: String): ByteArray? = store.file(path) ?: try {
        val s = settings.value
        // Fetched bytes go under files/ and get no entry in the sha map, so once a file is kept it
        // is not fetched again until the store is cleared.
        github.content(s.token, s.owner, s.repo, path, s.branch).bytes().also { store.saveFile(path, it) }
    } catch (e: IOException) {
        null
    }

    /** Saves [text] over the kept sha; a stale sha keeps the draft as the pending conflict. */
    suspend fun save(path: String, text: String): SaveResult = put(path, text, store.noteSha(path).orEmpty())

    /** Keep mine: my draft is saved over the remote's current sha. */
    suspend fun keepMine(): SaveResult {
        // With no pending conflict there is nothing to keep, so FAILED is returned without a
        // request.
        val c = _conflict.value ?: return SaveResult.FAILED
        // Sending the remote's sha makes the PUT replace the remote version; if that version has
        // changed again, another 409 records a fresh conflict.
        return put(c.path, c.mine, c.theirsSha)
    }

    /** Take theirs: the draft is dropped and the remote's text is kept. */
    fun takeTheirs() {
        val c = _conflict.value ?: return
        // The remote text and sha replace the kept copy, so the next save is based on the remote
        // version.
        store.saveNote(c.path, c.theirs, c.theirsSha)
        _conflict.value = null
    }

    /** Clears the offline copy, the pending conflict and the settings. */
    fun clearLocal() {
        store.clear()
        _conflict.value = null
        failure.value = null
        settings.clear()
    }

    private suspend fun put(path: String, text: String, sha: String): SaveResult {
        val s = settings.value
        // The commit message uses only the file name, so notes/a.md gives Update a.md; the text is
        // sent base64-encoded, as the contents API requires.
        val request = UpdateFileRequestDto(
            message = "Update ${path.substringAfterLast('/')}",
            content = Base64.getEncoder().encodeToString(text.toByteArray()),
            sha = sha,
            branch = s.branch,
        )
        return try {
            val updated = github.updateFile(s.token, s.owner, s.repo, path, request)
            // The sha from the reply becomes the kept sha, so the next save is based on this
            // version, and a successful save also clears any pending conflict.
            store.saveNote(path, text, updated.newSha)
            _conflict.value = null
            SaveResult.SAVED
        } catch (e: GitHubException) {
            // GitHubException is caught before IOException, its superclass; otherwise every HTTP
            // error would come back as OFFLINE.
            when (e.status) {
                401 -> SaveResult.UNAUTHORIZED
                // The remote's current text is fetched so the user can compare it with the draft;
                // if that fetch fails, OFFLINE is returned and no conflict is stored.
                409 -> try {
                    val remote = github.content(s.token, s.owner, s.repo, path, s.branch)
                    _conflict.value = PendingConflict(path, text, remote.bytes().decodeToString(), remote.sha)
                    SaveResult.CONFLICT
                } catch (e: IOException) {
                    SaveResult.OFFLINE
                }
                else -> SaveResult.FAILED
            }
        } catch (e: IOException) {
            // No connection, a timeout or another I/O failure leaves the draft unsaved and gives
            // OFFLINE.
            SaveResult.OFFLINE
        }
    }
}
