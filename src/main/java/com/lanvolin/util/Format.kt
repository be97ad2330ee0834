/*
 * Formats optional epoch-millisecond timestamps and byte counts as short Chinese display text,
 * with no shared state; a null timestamp yields null, and a null length yields a dash.
 */
package com.lanvolin.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Format {
    fun relativeTime(then: Long?, now: Long = System.currentTimeMillis()): String? {
        if (then == null) return null
        // Integer division floors each unit, so 90 minutes (5,400,000 ms) shows one hour; a future
        // timestamp gives a negative gap and takes the first branch.
        val d = now - then
        val min = 60_000L
        val hr = 60 * min
        val day = 24 * hr
        return when {
            d < min -> "刚刚"
            d < hr -> "${d / min} 分钟前"
            d < day -> "${d / hr} 小时前"
            d < 2 * day -> "昨天"
            d < 30 * day -> "${d / day} 天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(then))
        }
    }

    fun bytes(len: Long?): String {
        if (len == null) return "—"
        val kb = 1024.0
        val mb = kb * 1024
        return when {
            len < kb -> "$len B"
            // For example, 1536 bytes gives 1.5 KB.
            len < mb -> String.format(Locale.CHINA, "%.1f KB", len / kb)
            else -> String.format(Locale.CHINA, "%.1f MB", len / mb)
        }
    }
}
