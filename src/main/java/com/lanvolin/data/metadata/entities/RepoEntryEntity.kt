/*
 * Turns one GitHub tree entry into a stored index row, taking the display name and parent folder
 * from the path and the kind from the type and the file extension.
 */
package com.lanvolin.data.metadata.entities

import com.lanvolin.data.github.TreeEntryDto
import kotlinx.serialization.Serializable

enum class EntryKind { DIRECTORY, MARKDOWN, IMAGE, PDF, CANVAS, OTHER }

/** One file or folder of the repository's index; parent is the folder's path, "" at the root. */
@Serializable
data class RepoEntryEntity(
    val path: String,
    val name: String,
    val kind: EntryKind,
    val size: Long?,
    val sha: String,
    val parent: String,
) {
    companion object {
        fun from(dto: TreeEntryDto): RepoEntryEntity {
            val name = dto.path.substringAfterLast('/')
            // The extension is matched ignoring case, and a name without a dot falls to OTHER:
            // Photo.JPG is IMAGE, README is OTHER.
            val kind = if (dto.type == "tree") EntryKind.DIRECTORY else when (name.substringAfterLast('.', "").lowercase()) {
                "md", "markdown" -> EntryKind.MARKDOWN
                "png", "jpg", "jpeg", "gif", "webp", "bmp" -> EntryKind.IMAGE
                "pdf" -> EntryKind.PDF
                "canvas" -> EntryKind.CANVAS
                else -> EntryKind.OTHER
            }
            // docs/a.md gets parent docs, while a top-level a.md, with no slash, gets the root as
            // parent.
            return RepoEntryEntity(dto.path, name, kind, dto.size, dto.sha, dto.path.substringBeforeLast('/', ""))
        }
    }
}
