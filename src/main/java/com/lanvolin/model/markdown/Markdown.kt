/*
 * Turns note text into a tree of MdBlock values holding MdInline runs. parse splits the text into
 * lines, and parseLines walks them once: the first regex that matches a line picks the block kind,
 * and quote bodies are parsed again recursively. Every text run goes through parseInline, which
 * scans character by character and asks inlineAt for a construct at each index. plainText flattens
 * inlines back to text, and slug turns that text into a heading's anchor. Nothing is rejected: a
 * line or marker that fits no rule stays text.
 */
package com.lanvolin.model.markdown

sealed class MdInline {
    data class Text(val text: String) : MdInline()
    data class Bold(val children: List<MdInline>) : MdInline()
    data class Italic(val children: List<MdInline>) : MdInline()
    data class Code(val text: String) : MdInline()
    data class Link(val text: String, val url: String) : MdInline()

    /** `![alt](path)` or `![[path|alt]]`. */
    data class Image(val alt: String, val target: String) : MdInline()

    /** `[[target#heading|alias]]`; heading and alias are optional. */
    data class WikiLink(val target: String, val heading: String?, val alias: String?) : MdInline()
}

sealed class MdBlock {
    /** [anchor] is [MarkdownParser.slug] of the heading's plain text. */
    data class Heading(val level: Int, val inlines: List<MdInline>, val anchor: String) : MdBlock()
    data class Paragraph(val inlines: List<MdInline>) : MdBlock()
    data class BulletList(val items: List<List<MdInline>>) : MdBlock()
    /**
     * start is the first item's number; later numbers aren't kept, so `3. a` then `1. b` gives
     * start 3 and two items.
     */
    data class NumberedList(val start: Int, val items: List<List<MdInline>>) : MdBlock()
    data class Quote(val blocks: List<MdBlock>) : MdBlock()

    /** `> [!type] title` and the quoted lines under it; type is lower case, title may be empty. */
    data class Callout(val type: String, val title: String, val blocks: List<MdBlock>) : MdBlock()
    /**
     * language is empty when the fence names none; text is the lines between the fences joined
     * with newlines, with no trailing newline.
     */
    data class Code(val language: String, val text: String) : MdBlock()
}

/** Parses the Markdown the reader shows; anything malformed stays text. */
object MarkdownParser {
    /**
     * Allows up to three leading spaces, then 1 to 6 `#` and whitespace. A closing run of `#` is
     * dropped, so `## Setup ##` gives level 2 and text `Setup`, while `#tag` is no heading.
     */
    private val heading = Regex("^ {0,3}(#{1,6})\\s+(.+?)(?:\\s+#+)?\\s*$")
    /**
     * Group 1 is the opening run of three or more backticks or tildes, and group 2 is the word
     * after it, possibly empty. A backtick later on the line makes the line no fence.
     */
    private val fence = Regex("^\\s*(`{3,}|~{3,})\\s*([^`\\s]*)[^`]*$")
    /**
     * A bare `>` matches with an empty body, so blank quoted lines stay inside the quote.
     */
    private val quote = Regex("^\\s*>\\s?(.*)$")
    private val bullet = Regex("^\\s*[-*+]\\s+(.*)$")
    /**
     * At most nine digits, so toInt below can't overflow: 999999999 is under Int.MAX_VALUE.
     */
    private val numbered = Regex("^\\s*(\\d{1,9})[.)]\\s+(.*)$")
    private val calloutHead = Regex("^\\[!(\\w+)][+-]?\\s*(.*)$")

    fun parse(text: String): List<MdBlock> = parseLines(text.lines())

    /** Lower case, only letters, digits, `_` and `-` kept, runs of spaces and `-` made one `-`; slug(slug(x)) == slug(x). */
    fun slug(text: String): String =
        text.lowercase().replace(Regex("[^\\p{L}\\p{N}\\s_-]"), "").trim().replace(Regex("[\\s-]+"), "-")

    fun plainText(inlines: List<MdInline>): String = inlines.joinToString("") {
        when (it) {
            is MdInline.Text -> it.text
            is MdInline.Bold -> plainText(it.children)
            is MdInline.Italic -> plainText(it.children)
            is MdInline.Code -> it.text
            is MdInline.Link -> it.text
            is MdInline.Image -> it.alt
            is MdInline.WikiLink -> it.alias ?: it.target
        }
    }

    private fun parseLines(lines: List<String>): List<MdBlock> = buildList {
        var i = 0
        // Reads lines from i while regex matches, moving i past each one. It stops at the first
        // line that doesn't match or at the end, so a run of list or quote lines becomes one
        // block.
        fun <T> collect(regex: Regex, map: (MatchResult) -> T) =
            generateSequence { lines.getOrNull(i)?.let(regex::find)?.also { i++ } }.map(map).toList()
        while (i < lines.size) {
            val line = lines[i]
            val f = fence.find(line)
            val h = heading.find(line)
            val n = numbered.find(line)
            when {
                line.isBlank() -> i++
                f != null -> {
                    // The fence closes at the first later line that, once trimmed, starts with the
                    // same marker. A longer run also closes it. An unclosed fence runs to the end,
                    // and then i = end + 1 passes lines.size, which ends the loop.
                    val end = (i + 1 until lines.size).find { lines[it].trim().startsWith(f.groupValues[1]) } ?: lines.size
                    add(MdBlock.Code(f.groupValues[2], lines.subList(i + 1, end).joinToString("\n")))
                    i = end + 1
                }
                h != null -> {
                    val inlines = parseInline(h.groupValues[2])
                    // For example, `## Hello, **World**!` gives level 2 and anchor `hello-world`.
                    add(MdBlock.Heading(h.groupValues[1].length, inlines, slug(plainText(inlines))))
                    i++
                }
                quote.containsMatchIn(line) -> {
                    val body = collect(quote) { it.groupValues[1] }
                    // body is never empty, because the current line matched. `> [!NOTE]+ Read me`
                    // gives type `note`, title `Read me` and the later lines as blocks. Without
                    // that head, the whole body is parsed again, so `> > x` becomes a nested
                    // quote.
                    val head = calloutHead.find(body[0].trim())
                    add(if (head == null) MdBlock.Quote(parseLines(body))
                        else MdBlock.Callout(head.groupValues[1].lowercase(), head.groupValues[2], parseLines(body.drop(1))))
                }
                // Indented bullets join the same flat list. A blank line or any non-bullet line
                // ends the list.
                bullet.containsMatchIn(line) -> add(MdBlock.BulletList(collect(bullet) { parseInline(it.groupValues[1]) }))
                n != null -> add(MdBlock.NumberedList(n.groupValues[1].toInt(), collect(numbered) { parseInline(it.groupValues[2]) }))
                else -> {
                    // The first line is taken without a check, since it matched no block rule, and
                    // this guarantees progress. Later lines join until a blank line or a line that
                    // would start another block.
                    val start = i++
                    while (i < lines.size && lines[i].isNotBlank() &&
                        listOf(heading, fence, quote, bullet, numbered).none { it.containsMatchIn(lines[i]) }) i++
                    add(MdBlock.Paragraph(parseInline(lines.subList(start, i).joinToString("\n") { it.trim() })))
                }
            }
        }
    }

    /**
     * Plain characters gather in text and become one Text when a construct or the end is reached.
     * For example, `a *b* c` gives Text `a `, Italic of Text `b`, then Text ` c`.
     */
    fun parseInline(s: String): List<MdInline> = buildList {
        val text = StringBuilder()
        fun flush() {
            if (text.isNotEmpty()) add(MdInline.Text(text.toString()))
            text.clear()
        }
        var i = 0
        while (i < s.length) {
            val found = inlineAt(s, i)
            // With no construct at i, only one character is consumed, so an unclosed marker stays
            // text and the scan tries again at the next index.
            if (found == null) text.append(s[i++]) else {
                flush()
                add(found.first)
                i = found.second
            }
        }
        flush()
    }

    /** The construct starting at [i] and the index after it, or null when none closes there. */
    private fun inlineAt(s: String, i: Int): Pair<MdInline, Int>? {
        val c = s[i]
        return when {
            // `![[` is caught here before the `![` branch; indexOf finds its `[[` one place on.
            // The reference is the text before the first `|`, and the heading is what follows its
            // first `#`. So `[[Guide#Setup|see]]` gives WikiLink(`Guide`, `Setup`, `see`). An
            // embed keeps the whole reference as its target. With no `]]` or an empty inside, the
            // branch yields null and the `[` stays text.
            s.startsWith("[[", i) || s.startsWith("![[", i) -> span(s, s.indexOf("[[", i) + 2, "]]")?.let { (inner, end) ->
                val ref = inner.substringBefore('|').trim()
                val alias = inner.substringAfter('|', "").trim()
                val heading = ref.substringAfter('#', "").trim().ifEmpty { null }
                val inline = if (c == '!') MdInline.Image(alias, ref)
                    else MdInline.WikiLink(ref.substringBefore('#').trim(), heading, alias.ifEmpty { null })
                inline to end
            }
            s.startsWith("![", i) -> link(s, i + 2)?.let { (alt, url, end) -> MdInline.Image(alt, url) to end }
            // Empty link text is refused, so `[](a.md)` stays text, while the image branch above
            // accepts an empty alt.
            c == '[' -> link(s, i + 1)?.takeIf { it.first.isNotEmpty() }?.let { (text, url, end) -> MdInline.Link(text, url) to end }
            c == '`' -> span(s, i + 1, "`")?.let { (inner, end) -> MdInline.Code(inner) to end }
            // Emphasis: `_` inside a word stays text, and the inner text may not start or end with a space.
            c != '*' && c != '_' || c == '_' && i > 0 && s[i - 1].isLetterOrDigit() -> null
            else -> {
                // A doubled marker makes Bold and must be closed by the same doubled marker; a
                // single one makes Italic. The inner text is parsed again, so emphasis nests.
                val mark = if (s.startsWith("$c$c", i)) "$c$c" else "$c"
                span(s, i + mark.length, mark)?.takeIf { it.first.trim() == it.first }?.let { (inner, end) ->
                    (if (mark.length == 2) MdInline.Bold(parseInline(inner)) else MdInline.Italic(parseInline(inner))) to end
                }
            }
        }
    }

    /** The non-empty text from [from] to the next [close], and the index after that. */
    private fun span(s: String, from: Int, close: String): Pair<String, Int>? =
        s.indexOf(close, from).takeIf { it > from }?.let { s.substring(from, it) to it + close.length }

    /** `text](url)` from [from], no `]` in the text: text, url and the index after the `)`. */
    private fun link(s: String, from: Int): Triple<String, String, Int>? {
        // The text runs to the first `]`, which must be followed directly by `(`. The url ends at
        // the first `)` and is trimmed, but the text is not. For example, `[site](a.md) x` gives
        // `site`, `a.md` and the index of the space.
        val mid = s.indexOf(']', from)
        if (mid < 0 || !s.startsWith("](", mid)) return null
        return span(s, mid + 2, ")")?.let { (url, end) -> Triple(s.substring(from, mid), url.trim(), end) }
    }
}
