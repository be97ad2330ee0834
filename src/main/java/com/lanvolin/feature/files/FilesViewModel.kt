/*
 * Keeps the file browser's state by mirroring the store's index flow into Compose state. The open
 * folder is a list of path segments, and their joined form is matched against each entry's parent.
 * Navigation only replaces that list, so entries() and childCount() are worked out again from the
 * current tree on every call.
 */
package com.lanvolin.feature.files

import androidx.compose.runtime.*
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvolin.AppGraph
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import kotlinx.coroutines.launch

/** The file browser's state: the index as a flat tree and the open folder as path segments. */
class FilesViewModel : ViewModel() {
    var tree by mutableStateOf<List<RepoEntryEntity>>(emptyList())
        private set
    var hasIndex by mutableStateOf(false)
        private set
    var pathSegments by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Example: segments ["notes","2024"] give "notes/2024", and no segments give "", so entries
     * whose parent is empty make up the root.
     */
    val currentPath: String get() = pathSegments.joinToString("/")

    init {
        viewModelScope.launch {
            // A null index means none exists yet, so tree becomes empty and hasIndex false; an
            // empty tree alone cannot tell this apart from an empty repository.
            AppGraph.store.index.collect {
                tree = it.orEmpty()
                hasIndex = it != null
            }
        }
    }

    /** The open folder's direct children: folders first, then by name ignoring case. */
    fun entries(): List<RepoEntryEntity> {
        val path = currentPath
        return tree.filter { it.parent == path }.sortedWith(
            compareBy<RepoEntryEntity> { it.kind != EntryKind.DIRECTORY }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name },
        )
    }

    /**
     * Counts only direct children, scanning the whole tree on each call.
     */
    fun childCount(entry: RepoEntryEntity): Int = tree.count { it.parent == entry.path }

    /**
     * Splitting "" gives [""], not an empty list, so currentPath is still empty but the list holds
     * one empty segment, unlike after reset().
     */
    fun openFolder(path: String) { pathSegments = path.split('/') }

    /** -1 is the root; otherwise segments 0..index are kept. */
    fun navigateTo(index: Int) { pathSegments = pathSegments.take(index + 1) }

    /**
     * dropLast on an empty list stays empty, so pop at the root changes nothing.
     */
    fun pop() { pathSegments = pathSegments.dropLast(1) }

    fun reset() { pathSegments = emptyList() }
}
