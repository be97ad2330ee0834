/*
 * Checks searchNotes over a small index and a map of note texts. It matches names or texts
 * ignoring case, returns notes only, and returns nothing for a blank query.
 */
package com.lanvolin.feature.search

import com.lanvolin.data.github.TreeEntryDto
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import org.junit.Assert.*
import org.junit.Test

class SearchNotesTest {
    /**
     * Dotted paths become files, the rest folders.
     */
    private val index = listOf("Recipes.md", "diary/Monday.md", "pic.png", "diary").map {
        RepoEntryEntity.from(TreeEntryDto(it, if ("." in it) "blob" else "tree", ""))
    }
    private val texts = mapOf("diary/Monday.md" to "Went to the Market", "Recipes.md" to "flour")

    private fun search(query: String) = searchNotes(query, index, texts::get).map { it.path }

    @Test fun matchesNameIgnoringCase() = assertEquals(listOf("Recipes.md"), search("recipe"))

    @Test fun matchesTextIgnoringCaseAndOnlyNotes() {
        assertEquals(listOf("diary/Monday.md"), search("market"))
        // pic.png's name contains the query, but it isn't a note.
        assertTrue(search("pic").isEmpty())
    }

    @Test fun noMatchOrBlankQueryListsNothing() {
        assertTrue(search("nothing").isEmpty())
        assertTrue(search(" ").isEmpty())
    }
}
