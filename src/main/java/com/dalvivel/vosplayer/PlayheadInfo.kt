/*
 * A playhead snapshot. playheadTime may be null, and serverUtcTime defaults to zero when not
 * supplied.
 */
package com.dalvivel.vosplayer

import java.util.Date

data class PlayheadInfo(
    val playheadTime: Date?,
    val mediaPresentationTimeMs: Long,
    val serverUtcTime: Long = 0L
)
