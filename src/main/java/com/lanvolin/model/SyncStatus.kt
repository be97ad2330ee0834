/*
 * Names each sync state, including a failed refresh and a conflict.
 */
package com.lanvolin.model

enum class SyncStatus { UPDATED, REFRESHING, OFFLINE, REFRESH_FAILED, CONFLICT }
