package com.dalvivel.vosplayer

import com.dalvivel.vosplayer.baseplayer.AudioSegmentInfo
import com.dalvivel.vosplayer.baseplayer.VideoSegmentInfo
import com.dalvivel.vosplayer.utils.StatisticalData

/**
 * A collector of media playback statistics
 */
interface MediaStatCollector {

    /**
     * The last recorded video segment information
     */
    val lastVideoSegmentStat: VideoSegmentInfo?
        get() = null

    /**
     * The last recorded audio segment information
     */
    val lastAudioSegmentStat: AudioSegmentInfo?
        get() = null

    /**
     * The average video bandwidth usage during the session
     */
    val averageVideoBitrate: Double
        get() = 0.0

    /**
     * The average audio bandwidth usage during the session
     */
    val averageAudioBitrate: Double
        get() = 0.0

    /**
     * The duration used for startup buffering when playing media
     */
    val startupTimeMs: Long?
        get() = null

    /**
     * The lower water mark during buffering media
     */
    val bufferAheadLowerWaterMarkSeconds: StatisticalData
        get() = StatisticalData(0.0, 0)

    /**
     * Total duration the player actually spent playing the media
     */
    val totalPlayedDurationMs: Long
        get() = 0

    /**
     * Total duration the player spent being stalled when playing the media
     */
    val totalStalledDurationMs: Long
        get() = 0

    /**
     * Total duration the player spent being high latency.
     */
    val totalHighLatencyDurationMs: Long
        get() = 0

    /**
     * Total number of video frame dropped when playing the media
     */
    val totalVideoFrameDrop: Long
        get() = 0

    /**
     * Indicates if the media stream is LIVE or not
     */
    val isLiveMode: Boolean
        get() = false
}
