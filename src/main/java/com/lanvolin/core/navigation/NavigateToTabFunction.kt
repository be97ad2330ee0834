package com.lanvolin.core.navigation

import androidx.navigation.NavHostController

/**
 * Navigates to the tab route it is invoked with.
 */
internal class NavigateToTabFunction(
    private val navController: NavHostController
) : (String) -> Unit {
    /**
     * Implements (String) -> Unit so it can be passed directly as a tab callback.
     */
    override fun invoke(tab: String) {
        navController.navigateToTab(tab)
    }
}
