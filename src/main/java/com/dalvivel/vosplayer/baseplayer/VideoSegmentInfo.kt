/*
 * Describes one loaded video segment: the shared segment timing, size and load fields plus codec,
 * bitrate, resolution and frame rate.
 */
package com.dalvivel.vosplayer.baseplayer

data class VideoSegmentInfo(
    override val name: String,
    override val mediaStartTime: Double,
    override val duration: Double,
    override val size: Long,
    override val loadDurationMs: Long = 0L,
    val codec: String,
    val bitrate: Int,
    val width: Int,
    val height: Int,
    val frameRate: Double,
) : MediaSegmentInfo
