/*
 * Decodes a file-update response; missing content or commit fields default to null.
 */
package com.lanvolin.data.github

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFileResponseDto(
    val content: ContentItemDto? = null,
    val commit: CommitInfoDto? = null,
)
