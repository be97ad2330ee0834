/*
 * Runs AppGraph.init before setting the Compose content, so the screens under AppNavGraph find the
 * shared objects already built.
 */
package com.lanvolin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanvolin.core.design.AppTheme
import com.lanvolin.core.navigation.AppNavGraph

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppGraph.init(this)
        setContent { AppTheme { AppNavGraph() } }
    }
}
