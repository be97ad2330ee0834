/*
 * Defines two private Compose previews that render sync UI inside AppTheme. One stacks status
 * chips for five SyncStatus values, and the other shows ConflictPreviewContent on its own.
 */
package com.lanvolin.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.lanvolin.core.design.AppTheme
import com.lanvolin.model.SyncStatus

/**
 * Jetpack Compose @Preview definitions for the feature/sync module.
 *
 * All previews wrap content in AppTheme.
 */

@Composable
@Preview(showBackground = true)
private fun SyncStatusChipsPreview() {
    AppTheme {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each chip gets an empty click lambda because a preview needs no behavior. REFRESHING
            // shows the spinning icon, and REFRESH_FAILED and CONFLICT show the danger styling.
            SyncStatusChip(SyncStatus.UPDATED, onClick = {})
            SyncStatusChip(SyncStatus.REFRESHING, onClick = {})
            SyncStatusChip(SyncStatus.OFFLINE, onClick = {})
            SyncStatusChip(SyncStatus.REFRESH_FAILED, onClick = {})
            SyncStatusChip(SyncStatus.CONFLICT, onClick = {})
        }
    }
}

@Composable
@Preview(showBackground = true)
private fun ConflictScreenPreview() {
    AppTheme {
        ConflictPreviewContent()
    }
}
