/*
 * Accumulates playback quality statistics for one AbstractPlayer: startup time, stalled time, time
 * above the target live latency, dropped frames, average bitrates and buffer-ahead samples.
 * Callers pass playback state changes, seeks, timeline changes, segment loads and frame drops, and
 * the private handlers turn each into timestamp bookkeeping where -1 marks an unset time. On the
 * first PLAYING after LOADING of a live stream, a main-looper Handler starts polling latency every
 * 100 ms and keeps rescheduling until an end time is recorded. The getters add any still-open
 * stall or high-latency period up to now, so readings stay current without closing it.
 */
package com.dalvivel.vosplayer

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import com.dalvivel.vosplayer.baseplayer.AudioSegmentInfo
import com.dalvivel.vosplayer.baseplayer.MediaSegmentInfo
import com.dalvivel.vosplayer.baseplayer.VideoSegmentInfo
import com.dalvivel.vosplayer.utils.StatisticalData
import com.dalvivel.vosplayer.utils.StatisticalTracker

class DefaultMediaStatCollector(private val player: AbstractPlayer): MediaStatCollector {

    private val LOGTAG = DefaultMediaStatCollector::class.java.name
    /**
     * Serves both as the tracker's history size and as the window passed to getMinimum.
     */
    private val bufferAheadHistory = 5
    /**
     * A playhead within 2000 ms of the DVR window end counts as being at the live edge.
     */
    private val liveThresholdMs = 2000
    private val bufferAheadTracker: StatisticalTracker = StatisticalTracker(bufferAheadHistory)
    private val latencyCheckIntervalMs = 100L
    /**
     * Added to the target before comparing, so a 3000 ms target only counts latency above 3.5 s as
     * high.
     */
    private val targetLatencyToleranceMs = 500
    // One shared instance, so that a new check replaces a pending one and one polling loop runs.
    private val latencyHandler = Handler(Looper.getMainLooper())
    private val latencyCheck = Runnable { checkLatency() }

    /**
     * first is the summed segment size, second the summed duration; the bitrate getters divide one
     * by the other.
     */
    private var totalVideoSizeAndLength: Pair<Double, Double> = Pair(0.0, 0.0)
    private var totalAudioSizeAndLength: Pair<Double, Double> = Pair(0.0, 0.0)
    private var totalStalledDurationMs = 0L
    private var totalHighLatencyDurationMs = 0L
    private var totalDroppedFrames = 0L
    private var playToTheLiveEdge = false

    /**
     * -1 means no stall is open; set on the first STALLED and cleared when the stall is merged
     * into the total.
     */
    private var lastStallStartTime = -1L
    /**
     * Null until the first PLAYING after LOADING, which is how handlePlaybackStart detects that
     * first PLAYING.
     */
    private var startupTimeMs: Long? = null
    private var loadStartTime = -1L
    private var playbackStartTime = -1L
    private var playbackEndTime = -1L

    // Latency tracking
    private var highLatencyStartTime = -1L

    private var lastVideoSegmentStat: VideoSegmentInfo? = null
    private var lastAudioSegmentStat: AudioSegmentInfo? = null

    /**
     * States not listed fall through and change nothing.
     */
    fun onPlaybackStateChanged(playbackState: PlaybackState) {
        when (playbackState) {
            PlaybackState.PLAYING -> handlePlaybackStart()
            PlaybackState.PAUSED -> handlePlaybackPaused()
            PlaybackState.STALLED -> handlePlaybackStalled()
            PlaybackState.LOADING -> handlePlayerLoading()
            PlaybackState.IDLE -> handlePlaybackEnded()
            PlaybackState.ERROR -> handlePlaybackEnded()
            else -> {}
        }
    }

    /**
     * Resets only per-load timing and high-latency data; stall totals, dropped frames, segment
     * totals and buffer samples keep accumulating across loads.
     */
    private fun handlePlayerLoading() {
        loadStartTime = System.currentTimeMillis()
        startupTimeMs = null
        playbackStartTime = -1L
        playbackEndTime = -1L
        highLatencyStartTime = -1L
        totalHighLatencyDurationMs = 0L
    }

    private fun handlePlaybackStart() {
        // Every PLAYING closes any open stall, before the latency check, which skips stalled time.
        // A null startupTimeMs marks the first PLAYING since LOADING.
        mergeStallTimer()
        if(startupTimeMs == null) {
            val current = System.currentTimeMillis()
            // Without a prior LOADING, startupTimeMs stays null, so every later PLAYING re-enters
            // this branch and moves playbackStartTime again.
            if(loadStartTime != -1L) {
                startupTimeMs = current - loadStartTime
            } else {
                Log.w(LOGTAG, "loadStartTime is not set")
            }
            playbackStartTime = current

            // Start checking if we are using live mode.
            // Then update the latency readings.
            if (player.isLiveStream) {
                setPlayToTheLiveEdge(true)
                checkLatency()
            }
        }
    }

    private fun handlePlaybackStalled() {
        setupStallTimer()
    }
    private fun handlePlaybackPaused() {
        // Pausing leaves live mode; resuming does not restore it, because this branch runs once
        // per load and only handleSeek re-evaluates the live edge.
        setPlayToTheLiveEdge(false)
        // Closes an open stall so paused time is not counted as stalled.
        mergeStallTimer()
    }
    /**
     * Reached for both IDLE and ERROR.
     */
    private fun handlePlaybackEnded() {
        playbackEndTime = System.currentTimeMillis()
        // Open stall and high-latency periods close with playback, and latency checks stop.
        latencyHandler.removeCallbacks(latencyCheck)
        mergeStallTimer()
        if (highLatencyStartTime != -1L) {
            totalHighLatencyDurationMs += playbackEndTime - highLatencyStartTime
            highLatencyStartTime = -1L
        }
    }


    /**
     * Clears the buffer history so the lower water mark only reflects samples taken after the
     * seek.
     */
    fun handleSeek() {
        setPlayToTheLiveEdge(isPlayheadAtLiveEdge())
        bufferAheadTracker.reset()
    }

    fun handleTimelineChange() {
        player.getBufferAheadMs()?.let {
            // Converts milliseconds to seconds, so 2500 ms is stored as 2.5.
            bufferAheadTracker.feedSample(it.toLong() / 1000.0)
        }
    }
    fun handleSegmentLoad() {
        player.getBufferAheadMs()?.let {
            bufferAheadTracker.feedSample(it.toLong() / 1000.0)
        }
    }
    /**
     * Segment types other than video and audio are ignored; the !! operands are the values
     * assigned just above.
     */
    fun handleSegmentLoaded(segmentInfo: MediaSegmentInfo) {
        if(segmentInfo is VideoSegmentInfo) {
            lastVideoSegmentStat = segmentInfo
            totalVideoSizeAndLength = Pair(
                totalVideoSizeAndLength.first + lastVideoSegmentStat!!.size,
                totalVideoSizeAndLength.second + lastVideoSegmentStat!!.duration
            )
        } else if(segmentInfo is AudioSegmentInfo) {
            lastAudioSegmentStat = segmentInfo
            totalAudioSizeAndLength = Pair(
                totalAudioSizeAndLength.first + lastAudioSegmentStat!!.size,
                totalAudioSizeAndLength.second + lastAudioSegmentStat!!.duration
            )
        }
    }
    fun handleFramedrops(droppedFrames: Int) {
        totalDroppedFrames += droppedFrames
    }

    private fun setupStallTimer() {
        // Repeated STALLED events keep the first start time, so the stall is measured from its
        // beginning.
        if (lastStallStartTime == -1L) {
            lastStallStartTime = System.currentTimeMillis()
        }
    }

    private fun mergeStallTimer() {
        if (lastStallStartTime != -1L) {
            // A stall opened at 10,000 ms and merged at 10,750 ms adds 750 ms.
            totalStalledDurationMs += System.currentTimeMillis() - lastStallStartTime
            lastStallStartTime = -1L
        }
    }

    private fun checkLatency() {
        // An override of -1 means none, so the manifest value is used; if both are -1, no period
        // counts as high latency.
        val targetLiveLatency = if(player.targetLiveLatencyOverride != -1L) player.targetLiveLatencyOverride else player.manifestTargetLiveLatency
        // When no latency info is available, the high-latency state is left as is, but the check
        // is still rescheduled below.
        player.presentationLatencyInfo?.let {
            val latency = it.latency
            // Latency is compared in seconds: with a 3000 ms target the limit is 3.5, so 3.6 opens
            // a period; time spent stalled counts as not high and closes any open period.
            if(lastStallStartTime == -1L &&
                targetLiveLatency != -1L && latency > ((targetLiveLatency + targetLatencyToleranceMs) / 1000.0)) {
                if (highLatencyStartTime == -1L) {
                    highLatencyStartTime = System.currentTimeMillis()
                }
            } else {
                // Not in high latency now, merge the ongoing period to totalHighLatencyDurationMs
                if (highLatencyStartTime != -1L) {
                    totalHighLatencyDurationMs += System.currentTimeMillis() - highLatencyStartTime
                    highLatencyStartTime = -1L
                }
            }
        }

        // Check again after a period, unless playback has ended
        latencyHandler.removeCallbacks(latencyCheck)
        if(playbackEndTime == -1L) {
            latencyHandler.postDelayed(latencyCheck, latencyCheckIntervalMs)
        }
    }

    override fun isLiveMode(): Boolean {
        return playToTheLiveEdge
    }
    override fun getTotalVideoFrameDrop(): Long {
        return totalDroppedFrames
    }

    override fun getLastVideoSegmentStat(): VideoSegmentInfo? {
        return lastVideoSegmentStat
    }

    override fun getLastAudioSegmentStat(): AudioSegmentInfo? {
        return lastAudioSegmentStat
    }

    override fun getAverageVideoBitrate(): Double {
        // Size in bits per unit of duration; with no segments loaded this is 0.0 / 0.0, which
        // gives NaN.
        return totalVideoSizeAndLength.first * 8 / totalVideoSizeAndLength.second
    }

    override fun getAverageAudioBitrate(): Double {
        return totalAudioSizeAndLength.first * 8 / totalAudioSizeAndLength.second
    }

    /**
     * Ended playback gives a fixed span, ongoing playback measures up to now, and never started
     * gives 0; paused and stalled time is included.
     */
    override fun getTotalPlayedDurationMs(): Long {
        if (playbackEndTime != -1L && playbackStartTime != -1L) {
            return playbackEndTime - playbackStartTime
        } else if (playbackStartTime != -1L) {
            return System.currentTimeMillis() - playbackStartTime
        } else {
            return 0L
        }
    }

    override fun getTotalStalledDurationMs(): Long {
        // Counts an open stall up to now without closing it.
        return totalStalledDurationMs + if (lastStallStartTime != -1L) System.currentTimeMillis() - lastStallStartTime else 0L
    }

    override fun getTotalHighLatencyDurationMs(): Long {
        return totalHighLatencyDurationMs + if (highLatencyStartTime != -1L) System.currentTimeMillis() - highLatencyStartTime else 0L
    }

    override fun getStartupTimeMs(): Long? {
        return startupTimeMs
    }

    override fun getBufferAheadLowerWaterMarkSeconds(): StatisticalData {
        return bufferAheadTracker.getMinimum(bufferAheadHistory)
    }

    /**
     * Paused or non-live playback, or a missing playhead or DVR window, gives false; with a window
     * starting at 0 lasting 60,000 ms, a playhead at 58,000 ms or later is at the edge.
     */
    private fun isPlayheadAtLiveEdge(): Boolean {
        if(player.isLiveStream && !(player.isPaused)) {
            val playhead = player.getPlayhead() ?: return false
            val dvrWindow = player.getDvrWindow() ?: return false
            return (playhead.mediaPresentationTimeMs >= (dvrWindow.startingMediaTimeMs + dvrWindow.durationMs - liveThresholdMs))
        } else {
            return false
        }
    }

    private fun setPlayToTheLiveEdge(liveEdge: Boolean) {
        Log.i(Constants.TAG, "Setting playToTheLiveEdge to $liveEdge")
        playToTheLiveEdge = liveEdge
    }
}
