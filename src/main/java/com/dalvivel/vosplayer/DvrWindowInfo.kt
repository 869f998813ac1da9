/*
 * A DVR window, from its start media time over durationMs milliseconds.
 */
package com.dalvivel.vosplayer

import java.util.Date

data class DvrWindowInfo(
    val startingUtcTime: Date?,
    val startingMediaTimeMs: Long,
    val durationMs: Long
)
