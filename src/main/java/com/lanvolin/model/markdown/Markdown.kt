package com.lanvolin.model.markdown

/** A run of text inside a block. */
sealed class MdInline {
    data class Text(val text: String) : MdInline()
    data class Bold(val children: List<MdInline>) : MdInline()
    data class Italic(val children: List<MdInline>) : MdInline()
    data class Code(val text: String) : MdInline()
    data class Link(val text: String, val url: String) : MdInline()

    /** `![alt](path)`, or `![[name.png]]` whose alt is the part after a `|`, if any. */
    data class Image(val alt: String, val target: String) : MdInline()

    /** `[[target#heading|alias]]`; heading and alias are optional. */
    data class WikiLink(val target: String, val heading: String?, val alias: String?) : MdInline()
}

sealed class MdBlock {
    /** [anchor] is [MarkdownParser.slug] of the heading's plain text. */
    data class Heading(val level: Int, val inlines: List<MdInline>, val anchor: String) : MdBlock()
    data class Paragraph(val inlines: List<MdInline>) : MdBlock()
    data class BulletList(val items: List<List<MdInline>>) : MdBlock()
    data class NumberedList(val start: Int, val items: List<List<MdInline>>) : MdBlock()
    data class Quote(val blocks: List<MdBlock>) : MdBlock()

    /** `> [!type] title` and the quoted lines under it; type is lower case, title may be empty. */
    data class Callout(val type: String, val title: String, val blocks: List<MdBlock>) : MdBlock()
    data class Code(val language: String, val text: String) : MdBlock()
}

/**
 * Parses the Markdown the reader shows: ATX headings, paragraphs, bullet and numbered lists, block
 * quotes, callouts, fenced code, and inline bold, italic, code, links, images and wikilinks.
 * Anything malformed stays text.
 */
object MarkdownParser {
    private val heading = Regex("^ {0,3}(#{1,6})\\s+(.+?)(?:\\s+#+)?\\s*$")
    private val fence = Regex("^\\s*(`{3,}|~{3,})\\s*([^`\\s]*)[^`]*$")
    private val quote = Regex("^\\s*>\\s?(.*)$")
    private val bullet = Regex("^\\s*[-*+]\\s+(.*)$")
    private val numbered = Regex("^\\s*(\\d{1,9})[.)]\\s+(.*)$")
    private val calloutHead = Regex("^\\[!(\\w+)][+-]?\\s*(.*)$")

    fun parse(text: String): List<MdBlock> = parseLines(text.replace("\r\n", "\n").split('\n'))

    /**
     * A heading's anchor: the text lower-cased, with everything but letters, digits, spaces, `-`
     * and `_` dropped, and each run of spaces and `-` made one `-`. slug(slug(x)) == slug(x), so
     * an anchor matches when slug(anchor) equals the heading's anchor.
     */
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

    private fun isBlockStart(line: String) =
        listOf(heading, fence, quote, bullet, numbered).any { it.containsMatchIn(line) }

    private fun parseLines(lines: List<String>): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        var i = 0
        // Takes the lines from i on that match [regex], mapped by [map].
        fun <T> collect(regex: Regex, map: (MatchResult) -> T): List<T> {
            val items = mutableListOf<T>()
            while (i < lines.size) items += map(regex.find(lines[i]) ?: break).also { i++ }
            return items
        }
        while (i < lines.size) {
            val line = lines[i]
            val f = fence.find(line)
            val h = heading.find(line)
            when {
                line.isBlank() -> i++
                f != null -> {
                    val marker = f.groupValues[1]
                    val end = (i + 1 until lines.size).firstOrNull { lines[it].trim().startsWith(marker) } ?: lines.size
                    out += MdBlock.Code(f.groupValues[2], lines.subList(i + 1, end).joinToString("\n"))
                    i = end + 1
                }
                h != null -> {
                    val inlines = parseInline(h.groupValues[2])
                    out += MdBlock.Heading(h.groupValues[1].length, inlines, slug(plainText(inlines)))
                    i++
                }
                quote.containsMatchIn(line) -> {
                    val body = collect(quote) { it.groupValues[1] }
                    val head = calloutHead.find(body.first().trim())
                    out += if (head == null) {
                        MdBlock.Quote(parseLines(body))
                    } else {
                        MdBlock.Callout(head.groupValues[1].lowercase(), head.groupValues[2], parseLines(body.drop(1)))
                    }
                }
                bullet.containsMatchIn(line) -> out += MdBlock.BulletList(collect(bullet) { parseInline(it.groupValues[1]) })
                numbered.containsMatchIn(line) -> {
                    val start = numbered.find(line)!!.groupValues[1].toInt()
                    out += MdBlock.NumberedList(start, collect(numbered) { parseInline(it.groupValues[2]) })
                }
                else -> {
                    val start = i++
                    while (i < lines.size && lines[i].isNotBlank() && !isBlockStart(lines[i])) i++
                    out += MdBlock.Paragraph(parseInline(lines.subList(start, i).joinToString("\n") { it.trim() }))
                }
            }
        }
        return out
    }

    fun parseInline(s: String): List<MdInline> {
        val out = mutableListOf<MdInline>()
        val text = StringBuilder()
        var i = 0
        while (i < s.length) {
            val found = inlineAt(s, i)
            if (found == null) {
                text.append(s[i++])
                continue
            }
            if (text.isNotEmpty()) out += MdInline.Text(text.toString()).also { text.clear() }
            out += found.first
            i = found.second
        }
        if (text.isNotEmpty()) out += MdInline.Text(text.toString())
        return out
    }

    /** The construct starting at [i] and the index after it, or null when none closes there. */
    private fun inlineAt(s: String, i: Int): Pair<MdInline, Int>? {
        val c = s[i]
        return when {
            s.startsWith("![[", i) -> span(s, i + 3, "]]")?.let { (inner, end) ->
                MdInline.Image(inner.substringAfter('|', "").trim(), inner.substringBefore('|').trim()) to end
            }
            s.startsWith("[[", i) -> span(s, i + 2, "]]")?.let { (inner, end) ->
                val ref = inner.substringBefore('|')
                MdInline.WikiLink(
                    ref.substringBefore('#').trim(),
                    ref.substringAfter('#', "").trim().ifEmpty { null },
                    inner.substringAfter('|', "").trim().ifEmpty { null },
                ) to end
            }
            s.startsWith("![", i) -> link(s, i + 2)?.let { (alt, url, end) -> MdInline.Image(alt, url) to end }
            c == '[' -> link(s, i + 1)?.takeIf { it.first.isNotEmpty() }?.let { (t, url, end) -> MdInline.Link(t, url) to end }
            c == '`' -> span(s, i + 1, "`")?.let { (inner, end) -> MdInline.Code(inner) to end }
            // Emphasis: `_` inside a word stays text, and the inner text may not start or end with a space.
            c != '*' && c != '_' || c == '_' && i > 0 && s[i - 1].isLetterOrDigit() -> null
            s.startsWith("$c$c", i) -> span(s, i + 2, "$c$c")?.takeIf { it.first.isTrimmed() }
                ?.let { (inner, end) -> MdInline.Bold(parseInline(inner)) to end }
            else -> span(s, i + 1, "$c")?.takeIf { it.first.isTrimmed() }
                ?.let { (inner, end) -> MdInline.Italic(parseInline(inner)) to end }
        }
    }

    private fun String.isTrimmed() = !first().isWhitespace() && !last().isWhitespace()

    /** The non-empty text from [from] to the next [close], and the index after that, or null. */
    private fun span(s: String, from: Int, close: String): Pair<String, Int>? =
        s.indexOf(close, from).takeIf { it > from }?.let { s.substring(from, it) to it + close.length }

    /** `text](url)` from [from]: the text (no `]` in it), the url and the index after the `)`. */
    private fun link(s: String, from: Int): Triple<String, String, Int>? {
        val mid = s.indexOf(']', from)
        if (mid < 0 || !s.startsWith("](", mid)) return null
        return span(s, mid + 2, ")")?.let { (url, end) -> Triple(s.substring(from, mid), url.trim(), end) }
    }
}
