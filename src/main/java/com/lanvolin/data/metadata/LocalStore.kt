/*
 * Keeps the offline copy on disk and mirrors the index in a StateFlow that screens can observe.
 * The constructor loads the index and the sha map; each write goes to disk first and then to the
 * in-memory value. saveIndex, saveNote and clear are synchronized on the store, so concurrent
 * saves cannot drop each other's sha updates.
 */
package com.lanvolin.data.metadata

import com.lanvolin.data.metadata.entities.RepoEntryEntity
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * What is kept on the device for offline use, as plain files under [dir]: the index (index.json),
 * the downloaded note texts (notes/) with the sha of each (shas.json), and fetched images (files/).
 */
class LocalStore(private val dir: File) {
    private val json = Json { ignoreUnknownKeys = true }
    private val indexFile = File(dir, "index.json")
    private val shaFile = File(dir, "shas.json")
    private val _index = MutableStateFlow(readIndex())
    /**
     * A note with no entry here never matches a tree sha, so the next refresh downloads it.
     */
    private var shas: Map<String, String> = if (shaFile.exists()) json.decodeFromString(shaFile.readText()) else emptyMap()

    /** The repository's entries; null until an index has been downloaded. */
    val index: StateFlow<List<RepoEntryEntity>?> = _index

    private fun readIndex(): List<RepoEntryEntity>? =
        if (indexFile.exists()) json.decodeFromString(indexFile.readText()) else null

    @Synchronized
    fun saveIndex(entries: List<RepoEntryEntity>) {
        write(indexFile, json.encodeToString(entries).toByteArray())
        _index.value = entries
    }

    fun note(path: String): String? = File(dir, "notes/$path").takeIf { it.isFile }?.readText()

    fun noteSha(path: String): String? = shas[path]

    @Synchronized
    fun saveNote(path: String, text: String, sha: String) {
        write(File(dir, "notes/$path"), text.toByteArray())
        // The sha is recorded only after the text has been written, so a note marked current
        // always has its text on disk.
        shas = shas + (path to sha)
        write(shaFile, json.encodeToString(shas).toByteArray())
    }

    fun file(path: String): ByteArray? = File(dir, "files/$path").takeIf { it.isFile }?.readBytes()

    fun saveFile(path: String, bytes: ByteArray) = write(File(dir, "files/$path"), bytes)

    @Synchronized
    fun clear() {
        // Removes the index, notes, shas and files in one go, then resets the in-memory copies to
        // match the empty directory.
        dir.deleteRecursively()
        shas = emptyMap()
        _index.value = null
    }

    private fun write(file: File, bytes: ByteArray) {
        // Creates any missing folders so nested paths such as notes/a/b.md can be written.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
    }
}
