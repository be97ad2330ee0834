package com.lanvolin.feature.reader

import com.lanvolin.model.markdown.MdInline

/**
 * Callbacks invoked when the reader encounters a link.
 *
 * [onWikiLink] receives the parsed wiki link; resolving its target is left to the
 * implementation.
 *
 * [onExternalLink] receives the destination of an external link.
 */
interface ReaderLinkHandler {
    fun onWikiLink(wiki: MdInline.WikiLink)
    /**
     * The url arrives as a plain string; this interface does no parsing or validation.
     */
    fun onExternalLink(url: String)
}
