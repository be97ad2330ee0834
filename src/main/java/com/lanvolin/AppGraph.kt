/*
 * Builds the settings, GitHub client, offline store, network monitor and sync repository once per
 * application context and keeps them in lateinit fields, so nothing may read them before init has
 * run. init passes the first four into the sync repository and then starts a watcher that can
 * refresh when the network returns.
 */
package com.lanvolin

import android.content.Context
import com.lanvolin.data.NetworkMonitor
import com.lanvolin.data.github.GitHubClient
import com.lanvolin.data.metadata.LocalStore
import com.lanvolin.data.settings.SettingsStore
import com.lanvolin.data.sync.SyncRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Creates the app's parts once per application and hands them on. GitHub's API address is
 * https://api.github.com unless the system property `lanvolin.github.api` names another.
 */
object AppGraph {
    private var app: Context? = null
    lateinit var settings: SettingsStore
    lateinit var github: GitHubClient
    lateinit var store: LocalStore
    lateinit var network: NetworkMonitor
    lateinit var sync: SyncRepository

    fun init(context: Context) {
        val appContext = context.applicationContext
        // A second call with the same application context, for example from a recreated activity,
        // returns here, so no second set of objects or second network watcher is made.
        if (app === appContext) return
        app = appContext
        // SupervisorJob keeps one failing child, such as the network watcher, from cancelling the
        // sync repository's status sharing on the same scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        settings = SettingsStore(appContext)
        github = GitHubClient(System.getProperty("lanvolin.github.api") ?: "https://api.github.com")
        store = LocalStore(File(appContext.filesDir, "repo"))
        network = NetworkMonitor(appContext)
        sync = SyncRepository(settings, github, store, network.isOnline, scope)
        watchNetwork(network.isOnline, scope)
    }

    /** Refreshes when the network comes back, if the setting is on and a repository is set. */
    fun watchNetwork(isOnline: StateFlow<Boolean>, scope: CoroutineScope) = scope.launch {
        isOnline.toNetworkRecoveryTriggers().collect {
            // Settings and the online flag are read when each trigger arrives, not when watching
            // starts, so later changes to them take effect.
            val s = settings.value
            if (autoRefreshAllowed(s.autoRefresh, s.hasRepo, isOnline.value)) sync.refresh()
        }
    }
}
