/*
 * Stores the settings in a private SharedPreferences file and republishes them as an immutable
 * AppSettings snapshot after every edit. Each setter makes its changes in one editor and then
 * reads all keys again, so flow and value match what the preferences hold.
 */
package com.lanvolin.data.settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class AppSettings(
    val isOnboarded: Boolean = false,
    val token: String = "",
    val login: String = "",
    val owner: String = "",
    val repo: String = "",
    val branch: String = "main",
    val autoRefresh: Boolean = true,
    val lastRefresh: Long? = null,
) {
    /**
     * Owner and repo must both be non-blank; the branch is not checked because it defaults to
     * main.
     */
    val hasRepo: Boolean get() = owner.isNotBlank() && repo.isNotBlank()
}

/** The app's settings in SharedPreferences, with [flow] as their live value. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val state = MutableStateFlow(read())
    val flow: StateFlow<AppSettings> = state
    val value: AppSettings get() = state.value

    private fun read() = AppSettings(
        isOnboarded = prefs.getBoolean("onboarded", false),
        token = prefs.getString("token", "").orEmpty(),
        login = prefs.getString("login", "").orEmpty(),
        owner = prefs.getString("owner", "").orEmpty(),
        repo = prefs.getString("repo", "").orEmpty(),
        branch = prefs.getString("branch", "main").orEmpty(),
        autoRefresh = prefs.getBoolean("autoRefresh", true),
        lastRefresh = prefs.getLong("lastRefresh", 0L).takeIf { it > 0L },
    )

    private fun edit(block: android.content.SharedPreferences.Editor.() -> Unit) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the read() that follows already sees the new values.
        prefs.edit().apply(block).apply()
        state.value = read()
    }

    fun setToken(token: String, login: String) = edit { putString("token", token); putString("login", login) }
    fun setRepo(owner: String, repo: String, branch: String) =
        edit { putString("owner", owner); putString("repo", repo); putString("branch", branch) }
    fun setOnboarded(onboarded: Boolean) = edit { putBoolean("onboarded", onboarded) }
    fun setAutoRefresh(on: Boolean) = edit { putBoolean("autoRefresh", on) }
    fun setLastRefresh(time: Long) = edit { putLong("lastRefresh", time) }
    /**
     * Removes every key, so the next read falls back to the defaults, including branch main and
     * autoRefresh on.
     */
    fun clear() = edit { clear() }
}
