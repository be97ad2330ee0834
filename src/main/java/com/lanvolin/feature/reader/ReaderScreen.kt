/*
 * Shows one note as rendered Markdown: its text is fetched through sync, parsed into blocks and
 * laid out lazily, one composable per block. Wikilinks and images are resolved against the store's
 * index by the two resolver functions. Link clicks go through a ReaderLinkHandler built during
 * composition, and an optional anchor scrolls to a heading once blocks exist. Blocks render
 * recursively, so quotes and callouts can hold any block, and inline runs become annotated strings
 * with clickable link annotations.
 */
package com.lanvolin.feature.reader

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvolin.AppGraph
import com.lanvolin.R
import com.lanvolin.core.design.*
import com.lanvolin.core.ui.AppIconButton
import com.lanvolin.core.ui.EmptyState
import com.lanvolin.core.ui.ScreenHeader
import com.lanvolin.data.metadata.entities.EntryKind
import com.lanvolin.data.metadata.entities.RepoEntryEntity
import com.lanvolin.feature.viewer.loadImage
import com.lanvolin.model.markdown.MarkdownParser
import com.lanvolin.model.markdown.MdBlock
import com.lanvolin.model.markdown.MdInline

private val codeTint = Color(0xFFEFEDE6)
private val linkStyle = TextLinkStyles(SpanStyle(color = AppColors.accent))

/** The note a wikilink names: by its path, else by a trailing part of it such as the name; `.md` optional, case ignored. */
internal fun resolveWikiLink(target: String, index: List<RepoEntryEntity>): String? {
    // Both sides are normalised the same way: trimmed, outer slashes removed, lower-cased, ".md"
    // dropped and a leading slash added. Example: target "Ideas" becomes "/ideas" and matches
    // "notes/Ideas.md" (key "/notes/ideas") by suffix. The leading slash stops "ideas" from
    // matching "/myideas".
    fun String.key() = "/" + trim().trim('/').lowercase().removeSuffix(".md")
    val notes = index.filter { it.kind == EntryKind.MARKDOWN }.map { it.path }
    // An exact match wins over a suffix match, and among several suffix matches the first in index
    // order is taken.
    return notes.find { it.key() == target.key() } ?: notes.find { it.key().endsWith(target.key()) }
}

/** The file an image names: in the note's folder, else from the root, else by file name in any folder. */
internal fun resolveImage(target: String, notePath: String, index: List<RepoEntryEntity>): String? {
    // A target with a scheme is treated as external and never resolved to a repository file.
    if ("://" in target) return null
    // Only encoded spaces are decoded; other percent escapes stay as written.
    val name = target.replace("%20", " ")
    val files = index.filter { it.kind != EntryKind.DIRECTORY }
    // Example: for note "a/b.md" and target "img/x.png" the code tries "a/img/x.png", then
    // "img/x.png", then any file named "x.png" ignoring case. A root note has an empty folder, and
    // trimStart drops the leading slash that leaves.
    return (files.find { it.path == "${notePath.substringBeforeLast('/', "")}/$name".trimStart('/') }
        ?: files.find { it.path == name.trimStart('/') }
        ?: files.find { it.name.equals(name.substringAfterLast('/'), ignoreCase = true) })?.path
}

@Composable
fun ReaderScreen(
    noteId: String,
    anchor: String?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onWikilinkClick: (path: String, fragment: String?) -> Unit,
    onImageClick: (path: String) -> Unit,
    onExternalLinkClick: (url: String) -> Unit,
    onShowSnackbar: (String) -> Unit,
) {
    // Keyed on noteId, so opening another note starts again from loading with no blocks.
    var loading by remember(noteId) { mutableStateOf(true) }
    var blocks by remember(noteId) { mutableStateOf<List<MdBlock>?>(null) }
    val listState = rememberLazyListState()
    LaunchedEffect(noteId) {
        // Null note text leaves blocks null, which the screen shows as the cannot-open state.
        blocks = AppGraph.sync.note(noteId)?.let(MarkdownParser::parse)
        loading = false
    }
    // Runs again when blocks arrive, so an anchor still scrolls after parsing ends; before that,
    // indexOfFirst on an empty list gives -1 and nothing moves. The anchor goes through
    // MarkdownParser.slug before it is compared with each heading's anchor.
    LaunchedEffect(blocks, anchor) {
        val key = MarkdownParser.slug(anchor ?: return@LaunchedEffect)
        val at = blocks.orEmpty().indexOfFirst { it is MdBlock.Heading && it.anchor == key }
        // A block's index is also its list item index, because the list emits one item per block.
        if (at >= 0) listState.scrollToItem(at)
    }
    // With no index every wikilink resolves to nothing and only shows the not-found snackbar.
    val index = AppGraph.store.index.collectAsState().value.orEmpty()
    val links = object : ReaderLinkHandler {
        // A resolved link navigates with the link's heading as its fragment; an unresolved one
        // only shows a snackbar.
        override fun onWikiLink(wiki: MdInline.WikiLink) = resolveWikiLink(wiki.target, index)
            ?.let { onWikilinkClick(it, wiki.heading) } ?: onShowSnackbar("没有找到笔记：${wiki.target}")

        override fun onExternalLink(url: String) = onExternalLinkClick(url)
    }
    // produceState loads each bitmap, keyed by the resolved path. Nothing is drawn until a bitmap
    // exists, and an unresolved path stays null, so that image takes no space.
    val image: @Composable (MdInline.Image) -> Unit = { image ->
        val path = resolveImage(image.target, noteId, index)
        val bitmap = produceState<ImageBitmap?>(null, path) { value = path?.let { loadImage(it) } }.value
        val modifier = Modifier.fillMaxWidth().clip(AppShapes.card).clickable { path?.let(onImageClick) }
        if (bitmap != null) Image(bitmap, image.alt.ifEmpty { image.target }, modifier, contentScale = ContentScale.FillWidth)
    }
    Column(Modifier.fillMaxSize()) {
        // The title is the file name without folder or ".md"; for example, "a/b.md" gives "b".
        ScreenHeader(noteId.substringAfterLast('/').removeSuffix(".md"), onBack) {
            AppIconButton(AppIcons.edit, "编辑", onEdit)
        }
        val content = blocks
        val side = AppSpacing.screenPaddingHorizontal
        when {
            loading -> Text("加载中…", Modifier.padding(side), AppColors.textTertiary, style = AppTypography.bodySmall)
            content == null -> EmptyState(R.drawable.spot_empty, "无法打开这篇笔记", "离线且尚未下载，联网后再试")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                listState,
                PaddingValues(start = side, end = side, bottom = AppSpacing.screenBottomPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The same handler and image renderer are passed down to nested blocks.
                items(content) { Block(it, links, image) }
            }
        }
    }
}

@Composable
private fun Block(block: MdBlock, links: ReaderLinkHandler, image: @Composable (MdInline.Image) -> Unit) {
    val gap = Arrangement.spacedBy(8.dp)
    // Heading size is 26 minus 3 per level, floored at 16: level 1 gives 23sp and level 2 gives
    // 20sp, while level 4 would be 14 and becomes 16.
    when (block) {
        is MdBlock.Heading -> Text(
            inlineText(block.inlines, links),
            Modifier.padding(top = 8.dp),
            AppColors.textPrimary,
            style = AppTypography.title.copy(fontSize = (26 - 3 * block.level).coerceAtLeast(16).sp),
        )
        // Each image is drawn alone, between the text runs around it.
        is MdBlock.Paragraph -> Column(verticalArrangement = gap) {
            // Splits the inlines into runs at each image: an image closes the current run, sits
            // alone in a run of its own, and opens a new empty run. Example: [text, image, text]
            // becomes [[text],[image],[text]], and a leading image leaves an empty first run.
            block.inlines.fold(listOf(listOf<MdInline>())) { runs, it ->
                if (it is MdInline.Image) runs + listOf(listOf(it), listOf()) else runs.dropLast(1) + listOf(runs.last() + it)
            }.forEach { run ->
                val only = run.singleOrNull()
                // A run holding exactly one image goes to the image renderer. Any other run is
                // drawn only if its plain text is not blank, which skips the empty runs around
                // images.
                if (only is MdInline.Image) image(only)
                else if (MarkdownParser.plainText(run).isNotBlank()) {
                    Text(inlineText(run, links), color = AppColors.textPrimary, style = AppTypography.body)
                }
            }
        }
        is MdBlock.BulletList -> ListItems(block.items, links) { "•" }
        is MdBlock.NumberedList -> ListItems(block.items, links) { "${block.start + it}." }
        is MdBlock.Quote -> Column(
            Modifier.drawBehind { drawRect(AppColors.borderStrong, size = Size(3.dp.toPx(), size.height)) }.padding(start = 14.dp),
            gap,
        ) { block.blocks.forEach { Block(it, links, image) } }
        is MdBlock.Callout -> {
            val skin = calloutSkin(block.type)
            Column(
                Modifier.fillMaxWidth().background(skin.background, AppShapes.card).border(1.dp, skin.border, AppShapes.card).padding(14.dp),
                gap,
            ) {
                // An empty title falls back to the type with its first letter upper-cased; for
                // example, "warning" gives "Warning".
                val title = block.title.ifEmpty { block.type.replaceFirstChar { it.uppercase() } }
                Text(title, color = skin.accent, style = AppTypography.rowTitleSmall)
                block.blocks.forEach { Block(it, links, image) }
            }
        }
        is MdBlock.Code -> Text(
            block.text,
            Modifier.fillMaxWidth().background(codeTint, AppShapes.card).horizontalScroll(rememberScrollState()).padding(14.dp),
            AppColors.textPrimary,
            softWrap = false,
            style = AppTypography.code,
        )
    }
}

@Composable
private fun ListItems(items: List<List<MdInline>>, links: ReaderLinkHandler, mark: (Int) -> String) =
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEachIndexed { i, inlines ->
            Row {
                // mark gets the item's zero-based index, so a numbered list with start 3 labels
                // its items "3.", "4." and so on.
                Text(mark(i), Modifier.width(24.dp), AppColors.textTertiary, style = AppTypography.body)
                Text(inlineText(inlines, links), color = AppColors.textPrimary, style = AppTypography.body)
            }
        }
    }

/**
 * Builds styled text recursively: bold and italic wrap their children's own annotated text, and
 * links become clickable annotations that call back into the handler. An image here becomes only
 * its alt text; paragraphs draw images through their runs instead.
 */
private fun inlineText(inlines: List<MdInline>, links: ReaderLinkHandler): AnnotatedString = buildAnnotatedString {
    inlines.forEach { inline ->
        when (inline) {
            is MdInline.Text -> append(inline.text)
            is MdInline.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inlineText(inline.children, links)) }
            is MdInline.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inlineText(inline.children, links)) }
            is MdInline.Code -> withStyle(SpanStyle(fontFamily = AppFonts.mono, background = codeTint)) { append(inline.text) }
            is MdInline.Link -> withLink(LinkAnnotation.Clickable(inline.url, linkStyle) { links.onExternalLink(inline.url) }) {
                append(inline.text)
            }
            is MdInline.WikiLink -> withLink(LinkAnnotation.Clickable(inline.target, linkStyle) { links.onWikiLink(inline) }) {
                // Without an alias the label is the target, followed by " › " and the heading when
                // there is one.
                append(inline.alias ?: listOfNotNull(inline.target, inline.heading).joinToString(" › "))
            }
            is MdInline.Image -> append(inline.alt)
        }
    }
}
