/*
 * Carries one audio segment's timing, size and load time, plus its codec and bitrate.
 */
package com.dalvivel.vosplayer.baseplayer

data class AudioSegmentInfo(
    override val name: String,
    override val mediaStartTime: Double,
    override val duration: Double,
    override val size: Long,
    override val loadDurationMs: Long = 0,
    val codec: String,
    val bitrate: Int
) : MediaSegmentInfo
