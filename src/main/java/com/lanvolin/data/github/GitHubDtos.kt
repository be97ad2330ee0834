/*
 * Serializable shapes of the GitHub JSON replies the app reads; optional fields default to null,
 * so a reply that leaves them out still decodes.
 */
package com.lanvolin.data.github

import kotlinx.serialization.Serializable

/** One entry of a recursive tree: type is "blob" for a file and "tree" for a folder. */
@Serializable
data class TreeEntryDto(
    val path: String,
    val type: String,
    val sha: String,
    val size: Long? = null,
)

/** A file from the contents API; content is base64 with line breaks when encoding is "base64". */
@Serializable
data class ContentItemDto(
    val path: String,
    val sha: String,
    val size: Long? = null,
    val content: String? = null,
    val encoding: String? = null,
)

@Serializable
data class CommitInfoDto(val sha: String? = null)
