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
    fun getLastVideoSegmentStat(): VideoSegmentInfo? = null

    /**
     * The last recorded audio segment information
     */
    fun getLastAudioSegmentStat(): AudioSegmentInfo? = null

    /**
     * The average video bandwidth usage during the session
     */
    fun getAverageVideoBitrate(): Double = 0.0

    /**
     * The average audio bandwidth usage during the session
     */
    fun getAverageAudioBitrate(): Double = 0.0

    /**
     * The duration used for startup buffering when playing media
     */
    fun getStartupTimeMs(): Long? = null

    /**
     * The lower water mark during buffering media
     */
    fun getBufferAheadLowerWaterMarkSeconds(): StatisticalData = StatisticalData(0.0, 0)

    /**
     * Total duration the player actually spent playing the media
     */
    fun getTotalPlayedDurationMs(): Long = 0

    /**
     * Total duration the player spent being stalled when playing the media
     */
    fun getTotalStalledDurationMs(): Long = 0

    /**
     * Total duration the player spent being high latency.
     */
    fun getTotalHighLatencyDurationMs(): Long = 0

    /**
     * Total number of video frame dropped when playing the media
     */
    fun getTotalVideoFrameDrop(): Long = 0

    /**
     * Indicates if the media stream is LIVE or not
     */
    fun isLiveMode(): Boolean = false
}
