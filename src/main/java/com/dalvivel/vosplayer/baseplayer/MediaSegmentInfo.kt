/*
 * Shared timing, size and load-time fields, implemented by AudioSegmentInfo.
 */
package com.dalvivel.vosplayer.baseplayer

interface MediaSegmentInfo {
    val name: String
    val mediaStartTime: Double
    val duration: Double
    val size: Long
    val loadDurationMs:Long
}
