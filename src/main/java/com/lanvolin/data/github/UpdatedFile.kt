/*
 * Holds a required new sha and a commit sha that may be null.
 */
package com.lanvolin.data.github

data class UpdatedFile(
    val newSha: String,
    val commitSha: String?,
)
