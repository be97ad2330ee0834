package com.lanvolin.feature.files

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanvolin.AppGraph
import com.lanvolin.data.github.TreeEntryDto
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesViewModelTest {
    private lateinit var model: FilesViewModel

    @Before
    fun setUp() {
        AppGraph.init(ApplicationProvider.getApplicationContext())
        model = FilesViewModel()
    }

    private fun saveIndex(vararg entries: Pair<String, String>) {
        AppGraph.store.saveIndex(entries.map { (path, type) -> RepoEntryEntity.from(TreeEntryDto(path, type, "sha")) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun names() = model.entries().map { it.name }

    @Test
    fun rootListsFoldersFirstThenNamesIgnoringCase() {
        assertFalse(model.hasIndex)
        assertTrue(model.entries().isEmpty())
        saveIndex("b.md" to "blob", "A.md" to "blob", "z" to "tree", "z/c.md" to "blob")
        assertTrue(model.hasIndex)
        assertEquals("", model.currentPath)
        assertEquals(listOf("z", "A.md", "b.md"), names())
    }

    @Test
    fun nestedListingAndChildCount() {
        saveIndex("a" to "tree", "a/b" to "tree", "a/b/n.md" to "blob", "a/m.md" to "blob")
        assertEquals(2, model.childCount(model.entries().single()))
        model.openFolder("a/b")
        assertEquals(listOf("a", "b"), model.pathSegments)
        assertEquals("a/b", model.currentPath)
        assertEquals(listOf("n.md"), names())
    }

    @Test
    fun navigateToPopAndReset() {
        saveIndex("a" to "tree", "a/b" to "tree", "a/b/c" to "tree")
        model.openFolder("a/b/c")
        model.navigateTo(0)
        assertEquals(listOf("a"), model.pathSegments)
        assertEquals(listOf("b"), names())
        model.navigateTo(-1)
        assertEquals("", model.currentPath)
        model.openFolder("a/b/c")
        model.pop()
        assertEquals("a/b", model.currentPath)
        model.reset()
        assertTrue(model.pathSegments.isEmpty())
    }
}
