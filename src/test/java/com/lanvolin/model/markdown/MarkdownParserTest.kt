/*
 * Checks MarkdownParser by comparing whole parsed lists with expected MdBlock and MdInline trees,
 * covering block kinds, callouts, inline spans and malformed input that must stay plain text.
 */
package com.lanvolin.model.markdown

import com.lanvolin.model.markdown.MdBlock.BulletList
import com.lanvolin.model.markdown.MdBlock.Callout
import com.lanvolin.model.markdown.MdBlock.Paragraph
import com.lanvolin.model.markdown.MdInline.Text
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    private fun paragraph(s: String) = Paragraph(listOf(Text(s)))

    @Test
    fun blocks() {
        // Traced: the trailing ## is dropped, and the slug lowercases and dashes the heading text
        // but keeps 下一步; adjacent lines join with a newline; - and * share one list; 3. and 4)
        // share one list starting at 3; fenced code keeps blank lines and # literally.
        assertEquals(
            listOf(
                MdBlock.Heading(2, listOf(Text("Part 2: "), MdInline.Bold(listOf(Text("下一步")))), "part-2-下一步"),
                paragraph("one\ntwo"),
                BulletList(listOf(listOf(Text("a")), listOf(Text("b")))),
                MdBlock.NumberedList(3, listOf(listOf(Text("c")), listOf(Text("d")))),
                MdBlock.Quote(listOf(paragraph("q"))),
                MdBlock.Code("kotlin", "x\n\n# no"),
            ),
            MarkdownParser.parse("## Part 2: **下一步** ##\none\ntwo\n\n- a\n* b\n3. c\n4) d\n> q\n```kotlin\nx\n\n# no\n```"),
        )
        assertEquals("part-2-下一步", MarkdownParser.slug("part-2-下一步"))
    }

    @Test
    fun calloutKeepsItsTitleAndBody() {
        // The type is lowercased, the rest of the marker line is the title, a bare > splits the
        // body into separate blocks, and the blank line ends the callout.
        assertEquals(
            listOf(Callout("warning", "Title", listOf(paragraph("body"), BulletList(listOf(listOf(Text("item")))))), paragraph("after")),
            MarkdownParser.parse("> [!WARNING] Title\n> body\n>\n> - item\n\nafter"),
        )
        assertEquals(listOf(Callout("tip", "", emptyList())), MarkdownParser.parse("> [!tip]"))
    }

    @Test
    fun inlines() {
        assertEquals(
            listOf(
                MdInline.Bold(listOf(Text("b"))), MdInline.Italic(listOf(Text("i"))), MdInline.Italic(listOf(Text("u"))),
                MdInline.Code("x **y**"), MdInline.Link("site", "https://a.b"), MdInline.Image("alt", "p.png"),
                MdInline.Image("", "q.png"), MdInline.WikiLink("dir/Note", "Part 2", null), MdInline.WikiLink("Note", null, "see"),
            ),
            MarkdownParser.parseInline("**b***i*_u_`x **y**`[site](https://a.b)![alt](p.png)![[q.png]][[dir/Note#Part 2]][[Note|see]]"),
        )
    }

    @Test
    fun malformedInputStaysText() {
        // Unclosed, empty or spaced-out markers, and an underscore inside a word, must come back
        // as a single unchanged Text.
        listOf("**open", "*a * b", "2 * 3 * 4", "snake_case_name", "`tick", "[[open", "[[]]", "[text](", "[]()", "[x] (y)")
            .forEach { assertEquals(it, listOf(Text(it)), MarkdownParser.parseInline(it)) }
        assertEquals(
            listOf(paragraph("#tag"), paragraph("####### seven"), paragraph("-no space")),
            MarkdownParser.parse("#tag\n\n####### seven\n\n-no space"),
        )
    }
}
