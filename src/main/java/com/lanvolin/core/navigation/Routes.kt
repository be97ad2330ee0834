/*
 * Builds route strings from values the caller has already encoded; nothing here escapes them.
 */
package com.lanvolin.core.navigation

/** Route strings; callers pass values already URL-encoded. */
object Routes {
    fun onboardingToken(fromSettings: Boolean = false) = "onboarding/token?reentry=$fromSettings"
    fun reader(noteId: String, anchor: String? = null) =
        "reader/$noteId" + if (anchor != null) "?anchor=$anchor" else ""
    fun viewer(path: String) = "viewer/$path"
    fun editor(noteId: String) = "editor/$noteId"
    fun conflict(noteId: String) = "conflict/$noteId"
}
