/*
 * Serializable tree listing; a missing tree or truncated field defaults to an empty list or false.
 */
package com.lanvolin.data.github

import kotlinx.serialization.Serializable

@Serializable
data class TreeResponseDto(
    val sha: String,
    val tree: List<TreeEntryDto> = emptyList(),
    val truncated: Boolean = false
)
