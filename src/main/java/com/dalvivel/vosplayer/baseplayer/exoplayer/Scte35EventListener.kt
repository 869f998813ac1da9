package com.dalvivel.vosplayer.baseplayer.exoplayer

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.EventStream
import com.google.android.exoplayer2.source.dash.manifest.Period
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import com.dalvivel.vosplayer.scte35.Scte35DataExtractor
import com.dalvivel.vosplayer.scte35.Scte35Event

/**
 * The listener to listen to upcoming future SCTE35 event
 */
class Scte35EventListener(
    val exoplayer: ExoPlayer,
    val player: AbstractPlayer
) {

    /**
     * This listener keeps state between timeline changes, so the same instance must stay
     * registered for the duplicate filtering to work.
     */
    val futureScte35Listener: Player.EventListener = object : Player.EventListener {

        /**
         * We will store the SCTE-35 event(s) that we have already broadcasted previously.
         */
        var oldScte35Events: List<Scte35Event> = ArrayList()

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            val allScte35Events = player.allScte35Events
            val playhead = player.playhead
            // Milliseconds are converted to microseconds, e.g. 2500 ms becomes 2,500,000 µs. With
            // no playhead, Long.MIN_VALUE lets every event pass the future-time filter.
            val currentElapsedTimeUs = if (playhead != null) {
                playhead.mediaPresentationTimeMs * 1000
            } else {
                Long.MIN_VALUE
            }

            // Loop through all SCTE35 event that has a presentationTime or elapsedTime > latest playhead's presentation time
            // AND has not been broadcasted yet
            // to notify subscribers of any future SCTE-35 event's presence
            val newScte35EventsToBroadcast = allScte35Events
                .filter { e ->
                    e.presentationTimeUs < 0 || e.presentationTimeUs > currentElapsedTimeUs
                }
                .filter { e ->
                    !oldScte35Events.contains(e)
                }
                .filter { e ->
                    oldScte35Events.none { old ->
                        old.data.contentEquals(e.data)
                    }
                }

            // Events are deduplicated by equality and by identical data bytes. The full list then
            // replaces the remembered one, so an event dropped from the list can be broadcast
            // again later.
            newScte35EventsToBroadcast.forEach { e ->
                player.eventListeners.forEach { it.onTimedMetadataEventReceived(e) }
            }

            // update the old events
            oldScte35Events = allScte35Events
        }
    }

    val metadataOutput = MetadataOutput { metaData ->
        val extractor = Scte35DataExtractor()

        // The first SCTE-35 message is used only to locate its period. If none is found, nothing
        // in this metadata is broadcast.
        var eventMessage: EventMessage? = null
        for (i in 0 until metaData.length()) {
            val entry = metaData.get(i)
            if (entry is EventMessage && extractor.isScte35Message(entry.messageData)) {
                eventMessage = entry
                break
            }
        }

        if (eventMessage == null) return@MetadataOutput

        val currentPeriod = findPeriodByEventMessage(eventMessage)
        val currentScte35EventStream = getScte35EventStreamFromPeriod(currentPeriod)

        for (idx in 0 until metaData.length()) {
            val entry = metaData.get(idx)

            // ignore non-EventMessage types
            if (entry !is EventMessage) {
                continue
            }

            // ignore non-SCTE-35 events
            val extractedData = extractor.extractData(entry.messageData) ?: continue

            // calculating the new presentation time based on the period start time

            val periodStartUs = if (currentPeriod != null) {
                // A negative period start maps to Long.MIN_VALUE instead of being scaled.
                if (currentPeriod.startMs < 0) {
                    Long.MIN_VALUE
                } else {
                    currentPeriod.startMs * 1000
                }
            } else {
                // With no matching period, the presentation time is just the stream offset.
                0L
            }

            var offsetInUs = 0L
            if (currentScte35EventStream != null) {
                val index = currentScte35EventStream.events.indexOfFirst { e ->
                    e.messageData.contentEquals(entry.messageData)
                }

                // The events and presentationTimesUs arrays are indexed in parallel.
                offsetInUs = if (index >= 0) {
                    currentScte35EventStream.presentationTimesUs[index]
                } else {
                    // this is a dynamic event, hence the timestamp is the first value
                    currentScte35EventStream.presentationTimesUs[0]
                }
            }

            // For example, a period start of 60,000 ms plus a 5,000,000 µs offset gives 65,000,000
            // µs.
            val newPresentationTimeUs = periodStartUs + offsetInUs

            val scte35Event =
                Scte35Event(entry.id, entry.value, entry.durationMs * 1000, extractedData, newPresentationTimeUs)

            // broadcast the SCTE-35 event to the player event listeners
            broadcastScte35Event(scte35Event)
        }
    }

    private fun broadcastScte35Event(scte35Event: Scte35Event) {
        player.eventListeners.forEach { listener ->
            listener.onTimedMetadataEventStarted(scte35Event)
        }
    }

    /**
     * Find the [com.google.android.exoplayer2.source.dash.manifest.EventStream] from a period
     */
    fun getScte35EventStreamFromPeriod(period: Period?): EventStream? {
        if (period == null) return null
        return period.eventStreams.find { e -> e.schemeIdUri == "urn:scte:scte35:2014:xml+bin" }
    }

    /**
     * Find the period that contains the [eventMessage]
     */
    fun findPeriodByEventMessage(eventMessage: EventMessage): Period? {
        // A missing or non-DASH manifest has no periods to search.
        val manifest = exoplayer.currentManifest as? DashManifest ?: return null

        for (i in 0 until manifest.periodCount) {
            val currentPeriod = manifest.getPeriod(i)
            val currentScte35EventStream = getScte35EventStreamFromPeriod(currentPeriod) ?: continue
            // The first period whose SCTE-35 stream holds identical message bytes wins.
            currentScte35EventStream.events.find { e -> e.messageData.contentEquals(eventMessage.messageData) }
                ?: continue
            return currentPeriod
        }
        return null
    }

}
