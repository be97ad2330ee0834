/*
 * Checks FilesViewModel's folder browsing over an index written straight into AppGraph.store. It
 * covers listing order, child counts and moving between folders. saveIndex writes the index and
 * then idles the main looper, so the model sees the new index before the test reads it.
 */
package com.lanvolin.feature.files

import com.lanvolin.AppGraph
import com.lanvolin.data.github.TreeEntryDto
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    private val model = run {
        // AppGraph is initialised before the model is built.
        AppGraph.init(RuntimeEnvironment.getApplication())
        FilesViewModel()
    }

    private fun saveIndex(vararg paths: String) {
        // A path containing a dot becomes a file and any other path a folder, each with an empty
        // sha.
        AppGraph.store.saveIndex(paths.map { RepoEntryEntity.from(TreeEntryDto(it, if ("." in it) "blob" else "tree", "")) })
        ShadowLooper.idleMainLooper()
    }

    private fun names() = model.entries().map { it.name }

    @Test fun rootListsFoldersFirstThenNamesIgnoringCase() = with(model) {
        assertFalse(hasIndex)
        assertTrue(names().isEmpty())
        saveIndex("b.md", "A.md", "z", "z/c.md")
        assertTrue(hasIndex)
        assertEquals("", currentPath)
        // Folders come first, then files by name ignoring case, so A.md comes before b.md.
        assertEquals(listOf("z", "A.md", "b.md"), names())
    }

    @Test fun nestedListingAndChildCount() = with(model) {
        saveIndex("a", "a/b", "a/b/n.md", "a/m.md")
        // The only root entry is a. Its direct children are b and m.md, while n.md lies one level
        // further down.
        assertEquals(2, childCount(entries().single()))
        openFolder("a/b")
        assertEquals(listOf("a", "b"), pathSegments)
        assertEquals("a/b", currentPath)
        assertEquals(listOf("n.md"), names())
    }

    @Test fun navigateToPopAndReset() = with(model) {
        saveIndex("a", "a/b", "a/b/c")
        openFolder("a/b/c")
        // navigateTo(0) keeps the segments up to index 0, leaving a; navigateTo(-1) goes back to
        // the root.
        navigateTo(0)
        assertEquals(listOf("a"), pathSegments)
        assertEquals(listOf("b"), names())
        navigateTo(-1)
        assertEquals("", currentPath)
        openFolder("a/b/c")
        // pop drops the last segment, going from a/b/c to a/b.
        pop()
        assertEquals("a/b", currentPath)
        reset()
        assertTrue(pathSegments.isEmpty())
    }
}
