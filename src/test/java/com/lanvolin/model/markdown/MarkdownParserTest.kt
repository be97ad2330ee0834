package com.lanvolin.model.markdown

import com.lanvolin.model.markdown.MdBlock.BulletList
import com.lanvolin.model.markdown.MdBlock.Callout
import com.lanvolin.model.markdown.MdBlock.Code
import com.lanvolin.model.markdown.MdBlock.Heading
import com.lanvolin.model.markdown.MdBlock.NumberedList
import com.lanvolin.model.markdown.MdBlock.Paragraph
import com.lanvolin.model.markdown.MdBlock.Quote
import com.lanvolin.model.markdown.MdInline.Text
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    private fun inline(s: String) = MarkdownParser.parseInline(s)

    @Test
    fun blocks() {
        val doc = """
            ## Hello, **World**! ##
            first line
            second line

            - a
            * b
            3. c
            4) d
            > quoted
            ```kotlin
            val x = 1

            # not a heading
            ```
        """.trimIndent()
        assertEquals(
            listOf(
                Heading(2, listOf(Text("Hello, "), MdInline.Bold(listOf(Text("World"))), Text("!")), "hello-world"),
                Paragraph(listOf(Text("first line\nsecond line"))),
                BulletList(listOf(listOf(Text("a")), listOf(Text("b")))),
                NumberedList(3, listOf(listOf(Text("c")), listOf(Text("d")))),
                Quote(listOf(Paragraph(listOf(Text("quoted"))))),
                Code("kotlin", "val x = 1\n\n# not a heading"),
            ),
            MarkdownParser.parse(doc),
        )
    }

    @Test
    fun calloutKeepsItsTitleAndBody() {
        val doc = "> [!WARNING] Be careful\n> first\n>\n> - item\n\nafter"
        assertEquals(
            listOf(
                Callout(
                    "warning",
                    "Be careful",
                    listOf(Paragraph(listOf(Text("first"))), BulletList(listOf(listOf(Text("item"))))),
                ),
                Paragraph(listOf(Text("after"))),
            ),
            MarkdownParser.parse(doc),
        )
        assertEquals(listOf(Callout("tip", "", emptyList())), MarkdownParser.parse("> [!tip]"))
    }

    @Test
    fun inlines() {
        assertEquals(
            listOf(
                MdInline.Bold(listOf(Text("b"))), Text(" "), MdInline.Italic(listOf(Text("i"))), Text(" "),
                MdInline.Italic(listOf(Text("u"))), Text(" "), MdInline.Code("x **y**"), Text(" "),
                MdInline.Link("site", "https://a.b/c"), Text(" "), MdInline.Image("alt", "img/p.png"), Text(" "),
                MdInline.Image("", "pic.png"),
            ),
            inline("**b** *i* _u_ `x **y**` [site](https://a.b/c) ![alt](img/p.png) ![[pic.png]]"),
        )
        assertEquals(
            listOf(
                MdInline.WikiLink("Note", null, null),
                MdInline.WikiLink("dir/Note", "Part 2", null),
                MdInline.WikiLink("Note", null, "see"),
                MdInline.WikiLink("Note", "H", "see"),
            ),
            inline("[[Note]][[dir/Note#Part 2]][[Note|see]][[Note#H|see]]"),
        )
    }

    @Test
    fun malformedInputStaysText() {
        listOf("**open", "*a * b", "2 * 3 * 4", "snake_case_name", "`tick", "[[open", "[[]]", "[text](", "[]()", "[x] (y)")
            .forEach { assertEquals(it, listOf(Text(it)), inline(it)) }
        assertEquals(
            listOf(Paragraph(listOf(Text("#tag"))), Paragraph(listOf(Text("####### seven"))), Paragraph(listOf(Text("-no space")))),
            MarkdownParser.parse("#tag\n\n####### seven\n\n-no space"),
        )
    }

    @Test
    fun slugMatchesHeadingsTolerantly() {
        assertEquals("part-2-下一步", MarkdownParser.slug(" Part 2: 下一步 "))
        assertEquals(MarkdownParser.slug("Part 2: 下一步"), MarkdownParser.slug("part-2-下一步"))
    }
}
