package com.lanvolin

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits [Unit] when this stream's value becomes `true` *after* it has been seen `false` at least
 * once. The very first `true` is ignored, so only a transition from offline to online triggers.
 */
fun Flow<Boolean>.toNetworkRecoveryTriggers(): Flow<Unit> = flow {
    // Null until the first value, so an initial true is skipped because null is not false.
    var prev: Boolean? = null
    collect { cur ->
        if (cur && prev == false) emit(Unit)
        // Set after the check, so false, true, true emits only once.
        prev = cur
    }
}

/**
 * Auto-refresh is allowed only when the auto-refresh setting is on, a repo is configured and
 * the network is reachable.
 */
fun autoRefreshAllowed(autoRefresh: Boolean, hasRepo: Boolean, isOnline: Boolean): Boolean =
    autoRefresh && hasRepo && isOnline
