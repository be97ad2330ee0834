/*
 * Serializable body of four required strings (message, content, sha, branch), none with a default
 * value.
 */
package com.lanvolin.data.github

import kotlinx.serialization.Serializable

@Serializable
data class UpdateFileRequestDto(
    val message: String,
    val content: String,
    val sha: String,
    val branch: String
)
