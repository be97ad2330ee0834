package com.lanvolin.feature.reader

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvolin.AppGraph
import com.lanvolin.R
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppFonts
import com.lanvolin.core.design.AppIcons
import com.lanvolin.core.design.AppShapes
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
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

/** The note a wikilink names: by its path, else by a trailing part of it such as the name; `.md` optional, case ignored. */
internal fun resolveWikiLink(target: String, index: List<RepoEntryEntity>): String? {
    val key = "/" + target.trim().trim('/').lowercase().removeSuffix(".md")
    val notes = index.filter { it.kind == EntryKind.MARKDOWN }.map { it.path to "/" + it.path.lowercase().removeSuffix(".md") }
    return (notes.firstOrNull { it.second == key } ?: notes.firstOrNull { it.second.endsWith(key) })?.first
}

/** The file an image names: relative to the note's folder, else from the root, else by file name in any folder. */
internal fun resolveImage(target: String, notePath: String, index: List<RepoEntryEntity>): String? {
    if ("://" in target) return null
    val name = target.replace("%20", " ")
    val relative = "${notePath.substringBeforeLast('/', "")}/$name".split('/')
        .fold(listOf<String>()) { parts, part -> if (part == "..") parts.dropLast(1) else if (part == "." || part.isEmpty()) parts else parts + part }
        .joinToString("/")
    val files = index.filter { it.kind != EntryKind.DIRECTORY }
    return (files.firstOrNull { it.path == relative } ?: files.firstOrNull { it.path == name.trimStart('/') }
        ?: files.firstOrNull { it.name.equals(name.substringAfterLast('/'), ignoreCase = true) })?.path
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
    var loading by remember(noteId) { mutableStateOf(true) }
    var blocks by remember(noteId) { mutableStateOf<List<MdBlock>?>(null) }
    val listState = rememberLazyListState()
    LaunchedEffect(noteId) {
        blocks = AppGraph.sync.note(noteId)?.let(MarkdownParser::parse)
        loading = false
    }
    LaunchedEffect(blocks, anchor) {
        val key = MarkdownParser.slug(anchor ?: return@LaunchedEffect)
        val at = blocks.orEmpty().indexOfFirst { it is MdBlock.Heading && it.anchor == key }
        if (at >= 0) listState.scrollToItem(at)
    }
    val index by AppGraph.store.index.collectAsState()
    val links = object : ReaderLinkHandler {
        override fun onWikiLink(wiki: MdInline.WikiLink) {
            // `[[#Heading]]` names a heading of this note.
            val path = if (wiki.target.isEmpty()) noteId else resolveWikiLink(wiki.target, index.orEmpty())
            if (path != null) onWikilinkClick(path, wiki.heading) else onShowSnackbar("没有找到笔记：${wiki.target}")
        }

        override fun onExternalLink(url: String) = onExternalLinkClick(url)
    }
    val image: @Composable (MdInline.Image) -> Unit = {
        NoteImage(it, resolveImage(it.target, noteId, index.orEmpty()), onImageClick)
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(noteId.substringAfterLast('/').removeSuffix(".md"), onBack) {
            AppIconButton(AppIcons.edit, "编辑", onEdit)
        }
        val content = blocks
        when {
            loading -> Text(
                "加载中…",
                style = AppTypography.bodySmall,
                color = AppColors.textTertiary,
                modifier = Modifier.padding(AppSpacing.screenPaddingHorizontal),
            )
            content == null -> EmptyState(R.drawable.spot_empty, "无法打开这篇笔记", "离线且尚未下载，联网后再试")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                listState,
                PaddingValues(
                    start = AppSpacing.screenPaddingHorizontal,
                    end = AppSpacing.screenPaddingHorizontal,
                    bottom = AppSpacing.screenBottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(content) { Block(it, links, image) }
            }
        }
    }
}

@Composable
private fun Block(block: MdBlock, links: ReaderLinkHandler, image: @Composable (MdInline.Image) -> Unit) {
    when (block) {
        is MdBlock.Heading -> Text(
            inlineText(block.inlines, links),
            style = AppTypography.title.copy(fontSize = (26 - 3 * block.level).coerceAtLeast(16).sp),
            color = AppColors.textPrimary,
            modifier = Modifier.padding(top = 8.dp),
        )
        is MdBlock.Paragraph -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Images break a paragraph: each is drawn alone, between the text runs around it.
            block.inlines.fold(listOf(listOf<MdInline>())) { runs, it ->
                if (it is MdInline.Image) runs + listOf(listOf(it), listOf()) else runs.dropLast(1) + listOf(runs.last() + it)
            }.forEach { run ->
                val only = run.singleOrNull()
                if (only is MdInline.Image) {
                    image(only)
                } else if (MarkdownParser.plainText(run).isNotBlank()) {
                    Text(inlineText(run, links), style = AppTypography.body, color = AppColors.textPrimary)
                }
            }
        }
        is MdBlock.BulletList -> ListItems(block.items.map { "•" to it }, links)
        is MdBlock.NumberedList -> ListItems(block.items.mapIndexed { i, it -> "${block.start + i}." to it }, links)
        is MdBlock.Quote -> Column(
            Modifier
                .drawBehind { drawRect(AppColors.borderStrong, size = Size(3.dp.toPx(), size.height)) }
                .padding(start = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            block.blocks.forEach { Block(it, links, image) }
        }
        is MdBlock.Callout -> {
            val skin = calloutSkin(block.type)
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(skin.background, AppShapes.card)
                    .border(1.dp, skin.border, AppShapes.card)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    block.title.ifEmpty { block.type.replaceFirstChar { it.uppercase() } },
                    style = AppTypography.rowTitleSmall,
                    color = skin.accent,
                )
                block.blocks.forEach { Block(it, links, image) }
            }
        }
        is MdBlock.Code -> Text(
            block.text,
            style = AppTypography.code,
            color = AppColors.textPrimary,
            softWrap = false,
            modifier = Modifier
                .fillMaxWidth()
                .background(codeTint, AppShapes.card)
                .horizontalScroll(rememberScrollState())
                .padding(14.dp),
        )
    }
}

@Composable
private fun ListItems(items: List<Pair<String, List<MdInline>>>, links: ReaderLinkHandler) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items.forEach { (mark, inlines) ->
            Row {
                Text(mark, style = AppTypography.body, color = AppColors.textTertiary, modifier = Modifier.width(24.dp))
                Text(inlineText(inlines, links), style = AppTypography.body, color = AppColors.textPrimary)
            }
        }
    }
}

/** A note's image, tappable when found in the index; its alt text (or target) while not shown. */
@Composable
private fun NoteImage(image: MdInline.Image, path: String?, onClick: (String) -> Unit) {
    val bitmap by produceState<ImageBitmap?>(null, path) { value = path?.let { loadImage(it) } }
    val label = image.alt.ifEmpty { image.target }
    val modifier = Modifier.fillMaxWidth().clip(AppShapes.card).clickable(enabled = path != null) { path?.let(onClick) }
    bitmap?.let { Image(it, label, modifier, contentScale = ContentScale.FillWidth) }
        ?: Text("[图片] $label", modifier, style = AppTypography.bodySmall, color = AppColors.textTertiary)
}

private fun inlineText(inlines: List<MdInline>, links: ReaderLinkHandler) = buildAnnotatedString { appendInlines(inlines, links) }

private fun AnnotatedString.Builder.appendInlines(inlines: List<MdInline>, links: ReaderLinkHandler) {
    val linkStyle = TextLinkStyles(SpanStyle(color = AppColors.accent))
    inlines.forEach { inline ->
        when (inline) {
            is MdInline.Text -> append(inline.text)
            is MdInline.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInlines(inline.children, links) }
            is MdInline.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInlines(inline.children, links) }
            is MdInline.Code -> withStyle(SpanStyle(fontFamily = AppFonts.mono, background = codeTint)) { append(inline.text) }
            is MdInline.Link -> withLink(LinkAnnotation.Clickable(inline.url, linkStyle) { links.onExternalLink(inline.url) }) {
                append(inline.text)
            }
            is MdInline.WikiLink -> withLink(LinkAnnotation.Clickable(inline.target, linkStyle) { links.onWikiLink(inline) }) {
                append(inline.alias ?: listOfNotNull(inline.target.ifEmpty { null }, inline.heading).joinToString(" › "))
            }
            is MdInline.Image -> append(inline.alt)
        }
    }
}
