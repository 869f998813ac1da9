package com.dalvivel.vosplayer

import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import com.dalvivel.vosplayer.baseplayer.CorePlayerEventListener
import com.dalvivel.vosplayer.baseplayer.MediaSegmentInfo
import com.dalvivel.vosplayer.utils.DomainLog
import kotlin.math.max

/**
 * Report any low latency related events, error, warning, etc
 */
internal class LowLatencyEventReporter {
    /**
     * Attaching registers the listener at most once, and detaches it from another previous
     * player. Clearing detaches it from the previous player, so the removal must run before the
     * field is overwritten.
     */
    internal var player: AbstractPlayer? = null
        set(value) {
            if (value != null) {
                if (player !== value) player?.eventListeners?.remove(listener)
                value.eventListeners.addIfAbsent(listener)
            } else {
                player?.eventListeners?.remove(listener)
            }
            field = value
        }

    internal val listener = object : CorePlayerEventListener {
        private var curDvrInfo: DvrWindowInfo? = null
        private var previousDvrChange: Long = 0
        private var longestSegmentDuration: Double = 0.0 // in seconds
        // The change timer starts on the first update. The first window seen is only stored, not
        // compared.
        override fun onTimelineUpdated() {
            // Start the timer on the first timeline update
            if (previousDvrChange == 0L)
                previousDvrChange = System.currentTimeMillis()

            val dvrInfo = player?.dvrWindow ?: return
            if (curDvrInfo == null) {
                curDvrInfo = dvrInfo
                return
            }
            // The timeline counts as changed when the start UTC time or the duration differs.
            // Otherwise a warning is logged once the unchanged time exceeds the longest segment
            // seen. Example: longest 2.0 s, unchanged 3.5 s gives a warning. Nothing is logged
            // before any segment has loaded.
            if (dvrInfo.startingUtcTime != curDvrInfo!!.startingUtcTime || dvrInfo.durationMs != curDvrInfo!!.durationMs)
                previousDvrChange = System.currentTimeMillis()
            else {
                val notChangeInSeconds = (System.currentTimeMillis() - previousDvrChange) / 1000.0
                if (notChangeInSeconds > longestSegmentDuration && longestSegmentDuration > 0) {
                    DomainLog.w(Constants.TAG, "Manifest timeline not updated for ${"%.2f".format(notChangeInSeconds)} seconds")
                }
            }
            curDvrInfo = dvrInfo
        }

        override fun onSegmentLoaded(segmentInfo: MediaSegmentInfo) {
            longestSegmentDuration = max(segmentInfo.duration, longestSegmentDuration)
            val loadTimeInSeconds = segmentInfo.loadDurationMs / 1000.0
            // Example: loadDurationMs 2500 is 2.5 s, which against a 2.0 s segment logs a warning.
            if (loadTimeInSeconds > segmentInfo.duration) {
               DomainLog.w(Constants.TAG, "Segment: ${segmentInfo.name} has load time longer than segment duration. Load time:${loadTimeInSeconds}s SegmentDuration:${segmentInfo.duration}s")
            }
        }
    }
}
