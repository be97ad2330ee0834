/*
 * Checks how resolveWikiLink and resolveImage map a reference inside a note to a path in the
 * repository index. Here the index holds notes at three depths, a folder and two images. Each
 * assertion below shows one rule of the lookup.
 */
package com.lanvolin.feature.reader

import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WikiLinkResolutionTest {
    /**
     * Name is the part after the last slash; parent is the part before it, or empty at the root.
     */
    private fun entry(path: String, kind: EntryKind) =
        RepoEntryEntity(path, path.substringAfterLast('/'), kind, 1, "sha", path.substringBeforeLast('/', ""))

    private val index = listOf(
        entry("Home.md", EntryKind.MARKDOWN),
        entry("dir/Note.md", EntryKind.MARKDOWN),
        entry("other/deep/Plan.md", EntryKind.MARKDOWN),
        entry("dir", EntryKind.DIRECTORY),
        entry("dir/img/a.png", EntryKind.IMAGE),
        entry("assets/Pic One.png", EntryKind.IMAGE),
    )

    @Test
    fun wikiLinks() {
        assertEquals("dir/Note.md", resolveWikiLink("dir/Note.md", index))
        // A bare name matches a note ignoring case, with .md left out.
        assertEquals("dir/Note.md", resolveWikiLink("note", index))
        // A trailing part of the path also matches.
        assertEquals("other/deep/Plan.md", resolveWikiLink("deep/plan", index))
        assertNull(resolveWikiLink("Missing", index))
        // A folder is never a wiki link target.
        assertNull(resolveWikiLink("dir", index))
    }

    @Test
    fun images() {
        // Resolved relative to the note's folder; the next line shows a repository path also
        // works.
        assertEquals("dir/img/a.png", resolveImage("img/a.png", "dir/Note.md", index))
        assertEquals("dir/img/a.png", resolveImage("dir/img/a.png", "other/Plan.md", index))
        // %20 is decoded before the lookup.
        assertEquals("assets/Pic One.png", resolveImage("Pic%20One.png", "dir/Note.md", index))
        // The file name alone matches anywhere in the index, ignoring case.
        assertEquals("dir/img/a.png", resolveImage("A.PNG", "Home.md", index))
        assertNull(resolveImage("b.png", "Home.md", index))
        assertNull(resolveImage("https://x.org/a.png", "Home.md", index))
    }
}
