/*
 * Wraps an ExoPlayer behind AbstractPlayer. It turns player, media-source and analytics callbacks
 * into calls on every entry of eventListeners, and answers playhead, DVR-window, latency, bitrate
 * and SCTE-35 queries from the current timeline and manifest. init attaches the player-level
 * listeners. load then builds an HLS or DASH source, with an optional DRM session manager,
 * attaches the source and analytics listeners, and prepares playback; stop detaches those two
 * again. Graphic overlays come from DASH event streams: state changes, seeks and metadata run
 * processGraphicsOverlayUpdate, which sends the current and next payloads and schedules a refresh
 * for when the active cue ends. For DASH, media time adds the first period's start and the
 * window's offset into it to the playhead, and seekTo reverses that mapping.
 */
package com.dalvivel.vosplayer.baseplayer.exoplayer

import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.EventStream
import com.google.android.exoplayer2.source.dash.manifest.Period
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.R
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.dalvivel.vosplayer.DrmInfo
import com.dalvivel.vosplayer.DvrWindowInfo
import com.dalvivel.vosplayer.ErrorCode
import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackError
import com.dalvivel.vosplayer.PlayheadInfo
import com.dalvivel.vosplayer.PresentationLatencyInfo
import com.dalvivel.vosplayer.ThumbnailTileInfo
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import com.dalvivel.vosplayer.baseplayer.AudioSegmentInfo
import com.dalvivel.vosplayer.baseplayer.CorePlayerEventListener
import com.dalvivel.vosplayer.baseplayer.MediaSegmentInfo
import com.dalvivel.vosplayer.baseplayer.VideoSegmentInfo
import com.dalvivel.vosplayer.scte35.Scte35DataExtractor
import com.dalvivel.vosplayer.scte35.Scte35Event
import com.dalvivel.vosplayer.timeline.MediaPresentationTime
import com.dalvivel.vosplayer.timeline.MediaTime
import com.dalvivel.vosplayer.timeline.WallClockTime
import java.util.Date
import org.json.JSONArray
import org.json.JSONException

/**
 * init, load and stop cast the player to SimpleExoPlayer, so any other ExoPlayer makes them throw.
 * The view supplies the context, the bandwidth meter read by getThroughput and the live speed
 * control used by the latency override.
 */
class MyExoPlayer (
    var player: ExoPlayer,
    val trackSelector: DefaultTrackSelector,
    val playerView: MyExoPlayerView,
): AbstractPlayer() {
    private val TAG = "CustomExoPlayer"

    /**
     * Set only after load has built a source and started preparing, so getSourceUri throws until
     * the first successful load.
     */
    var curUri: String? = null

    /**
     * One factory serves both the HLS and the DASH source factories built in buildMediaSource.
     */
    val dataSourceFactory =
        DefaultDataSourceFactory(playerView.context, Util.getUserAgent(playerView.context, "harmonic_player_sdk"))

    /**
     * Renderer index the subtitle controller works on; setVideoRendererEnabled toggles only
     * indices 0 and 1, so this renderer keeps its state.
     */
    val subtitleRendererId = 2
    private val subtitleTrackController = ExoPlayerLanguageTrackController(trackSelector, player, subtitleRendererId)

    /**
     * Receives this player so it can report SCTE-35 data; init attaches its futureScte35Listener
     * and metadataOutput to the ExoPlayer.
     */
    val scte35EventListener = Scte35EventListener(player, this)

    /**
     * Kept so stop can detach mediaSourceEventListener from the same source; load also stores null
     * when the build fails.
     */
    var curMediaSource: MediaSource? = null

    /**
     * Released at the start of every buildMediaSource call and replaced only when the new
     * MediaInfo carries DrmInfo.
     */
    var drmSessionManager: DrmSessionManager? = null

    /**
     * Set by monitorGraphicOverlayChange; while true, entering READY with playWhenReady refreshes
     * the overlay before listeners hear of the resume.
     */
    var graphicEnabled = false

    /**
     * Null until the first onTracksChanged call, so that first call always notifies listeners.
     */
    var lastSubtitleTrackGroups: TrackGroupArray? = null

    /**
     * Maps ExoPlaybackException to the error object that onError receives.
     */
    private val errorTranslator = ExoPlayerErrorTranslator()

    /**
     * The target live offset override that was set, kept here because ExoPlayer 2.14.2 does not
     * read it back; C.TIME_UNSET when none is set.
     */
    private var targetLiveOffsetOverrideUs = C.TIME_UNSET

    /**
     * Attached in init. Each callback fans out to every entry of eventListeners on the player's
     * callback thread.
     */
    private val playerEventListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Log.i(TAG, "onPlayerStateChanged: playWhenReady=$playWhenReady playbackState=$playbackState")
            if (playbackState == Player.STATE_BUFFERING) {
                eventListeners.forEach {
                    it.onMediaPresentationBuffering(playWhenReady)
                }
            }
            if (playbackState == Player.STATE_ENDED) {
                eventListeners.forEach {
                    it.onMediaPresentationEnded()
                }
            }
            // Buffering and ended also count as paused. BUFFERING reports
            // onMediaPresentationBuffering and then onMediaPresentationPaused, and ENDED reports
            // ended and then paused. Only READY with playWhenReady reports resumed. IDLE with
            // playWhenReady true reports neither.
            if (!playWhenReady || playbackState == Player.STATE_ENDED || playbackState == Player.STATE_BUFFERING) {
                eventListeners.forEach {
                    it.onMediaPresentationPaused()
                }
            } else if (playWhenReady && playbackState == Player.STATE_READY) {
                // The overlay is refreshed before listeners hear of the resume, so a listener
                // already holds the current payload when it reacts to onMediaPresentationResumed.
                if (graphicEnabled) {
                    processGraphicsOverlayUpdate()
                }
                eventListeners.forEach {
                    it.onMediaPresentationResumed()
                }
            }
            Log.i(TAG, "finished handling onPlayerStateChanged")
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            Log.i(TAG, "onPlayerError: error=$error")
            // Every listener gets the same translated error object.
            val e = errorTranslator.translate(error)
            eventListeners.forEach {
                it.onError(e)
            }
            Log.i(TAG, "finished handling onPlayerError")
        }

        override fun onPositionDiscontinuity(reason: Int) {
            Log.i(TAG, "onPositionDiscontinuity: reason=$reason")
            // Only seek discontinuities open a seek, and onSeekProcessed closes it. Period
            // transitions and other reasons are logged and ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                eventListeners.forEach {
                    it.onSeekBegin()
                }
            }
            Log.i(TAG, "finished handling onPositionDiscontinuity")
        }

        override fun onSeekProcessed() {
            Log.i(TAG, "onSeekProcessed")
            eventListeners.forEach {
                it.onSeekEnd()
            }
            // Runs whether or not graphicEnabled is set; the overlay methods return early when the
            // manifest is not DASH.
            processGraphicsOverlayUpdate()
            Log.i(TAG, "finished handling onSeekProcessed")
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            Log.i(TAG, "onTracksChanged")
            // The track groups are stored once they differ, so a repeat of the same groups
            // triggers no update; every listener hears of a change.
            if (trackGroups != lastSubtitleTrackGroups) {
                lastSubtitleTrackGroups = trackGroups
                eventListeners.forEach {
                    it.onSubtitleTracksUpdated()
                }
            }
            Log.i(TAG, "finished handling onTracksChanged")
        }

        // Listeners are told of every timeline change, with no comparison to the previous
        // timeline.
        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
            Log.i(TAG, "onTimelineChanged")
            eventListeners.forEach {
                it.onTimelineUpdated()
                Log.i(TAG, "finished handling onTimelineChanged")
            }
        }
    }

    /**
     * Added to the current source in load with a handler on the player's application looper, and
     * removed in stop.
     */
    private val mediaSourceEventListener = object: MediaSourceEventListener {
        override fun onLoadStarted(
            windowIndex: Int,
            mediaPeriodId: MediaSource.MediaPeriodId?,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
        ) {
            Log.i(TAG, "onLoadStarted: ${loadEventInfo.uri}")
            // createSegmentInfo gives null for anything other than audio or video media data, such
            // as manifest loads, and then no listener is called.
            val segment = createSegmentInfo(loadEventInfo, mediaLoadData)
            segment?.let { seg ->
                eventListeners.forEach {
                    it.onLoadSegment(seg)
                }
            }
            Log.i(TAG, "finished handling onLoadStarted: ${loadEventInfo.uri}")
        }

        override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
            Log.i(TAG, "onLoadCompleted: ${loadEventInfo.uri}")
            // The segment is rebuilt from the completed load's info, so bytesLoaded and
            // loadDurationMs here reflect the finished transfer.
            val segment = createSegmentInfo(loadEventInfo, mediaLoadData)
            segment?.let { seg ->
                eventListeners.forEach {
                    it.onSegmentLoaded(seg)
                }
            }
            Log.i(TAG, "finished handling onLoadCompleted: ${loadEventInfo.uri}")
        }
    }

    /**
     * Registered on SimpleExoPlayer's analyticsCollector in load and removed in stop. Decoder
     * enable and disable events are only logged; dropped-frame counts reach listeners.
     */
    private val analyticsListener = object : AnalyticsListener {
        override fun onDecoderEnabled(
            eventTime: AnalyticsListener.EventTime,
            trackType: Int,
            decoderCounters: DecoderCounters
        ) {
            Log.d(TAG, "onDecoderEnabled")
        }

        override fun onDecoderDisabled(
            eventTime: AnalyticsListener.EventTime,
            trackType: Int,
            decoderCounters: DecoderCounters
        ) {
            Log.d(TAG, "onDecoderDisabled")
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            Log.d(TAG, "onDroppedVideoFrames dropped frame: $droppedFrames elapsedMs: $elapsedMs")
            eventListeners.forEach { it.onDroppedVideoFrames(droppedFrames) }
        }
    }

    /**
     * Joins the listeners to the ExoPlayer. MyExoPlayerView calls this right after building it.
     */
    override fun init() {
        // The state and SCTE-35 listeners are attached once here; load and stop attach and detach
        // only the per-source and analytics listeners.
        player.addListener(playerEventListener)
        player.addListener(scte35EventListener.futureScte35Listener)
        (player as SimpleExoPlayer).addMetadataOutput(scte35EventListener.metadataOutput)
    }

    override fun getSubtitleTrackController(): ExoPlayerLanguageTrackController {
        return subtitleTrackController
    }

    /**
     * Only urls[0] is used. Any URL containing ".m3u8" selects HLS, and everything else, including
     * a null first URL, selects DASH. Returns null when DrmInfo is present but no session manager
     * can be made; load then stops without preparing.
     */
    private fun buildMediaSource(mediaInfo: MediaInfo): MediaSource? {
        // The previous manager is released before any new one is made, so media loaded without
        // DrmInfo gets no DRM manager attached.
        drmSessionManager?.release()

        var mediaSourceFactory: MediaSourceFactory = if (mediaInfo.urls[0]?.contains(".m3u8") == true) {
            HlsMediaSource.Factory(dataSourceFactory)
        } else {
            // getThumbnailTileInfo later reads tileLayout from the formats this parser produces.
            DashMediaSource.Factory(dataSourceFactory).setManifestParser(ThumbnailTileManifestParser())
        }

        val drmInfo = mediaInfo.drmInfo
        if (drmInfo != null) {
            drmSessionManager = initDrmSessionManager(drmInfo)
            // initDrmSessionManager has already sent an error to listeners when it returns null.
            if (drmSessionManager == null) {
                return null
            }
            mediaSourceFactory = mediaSourceFactory.setDrmSessionManager(drmSessionManager!!)
        }

        return mediaSourceFactory.createMediaSource(Uri.parse(mediaInfo.urls[0]))
    }

    /**
     * Sends an empty overlay and stops listening for metadata before tearing down playback.
     */
    override fun stop() {
        clearGraphicOverlay()
        // The player must be a SimpleExoPlayer here, or the cast throws.
        // Listeners are detached before the player stops and its items are cleared.
        (player as SimpleExoPlayer).analyticsCollector.removeListener(analyticsListener)
        // A null curMediaSource, left by a failed load, skips this step.
        curMediaSource?.removeEventListener(mediaSourceEventListener)
        player.stop()
        // Clearing the items empties the timeline, so the currentWindow helper and getPlayhead
        // return null afterwards.
        player.clearMediaItems()
    }

    /**
     * A failed build stores null in curMediaSource and returns before anything else; curUri then
     * keeps the previous value.
     */
    override fun load(mediaInfo: MediaInfo) {
        val mediaSource: MediaSource? = buildMediaSource(mediaInfo)
        curMediaSource = mediaSource
        if (mediaSource == null) {
            return
        }
        // Load callbacks are delivered on the player's application looper thread.
        mediaSource.addEventListener(Handler(player.applicationLooper), mediaSourceEventListener)

        (player as SimpleExoPlayer).analyticsCollector.addListener(analyticsListener)
        // playWhenReady is set before prepare, so playback starts as soon as the player reaches
        // READY.
        player.playWhenReady = true
        player.setMediaSource(mediaSource)
        player.prepare()
        curUri = mediaInfo.urls[0]
        // Each load replaces the frame's listener with a fresh one whose cached ratio starts at
        // 1.0. A square video then raises no event, while a 16:9 video (about 1.778) does.
        playerView.findViewById<AspectRatioFrameLayout>(R.id.exo_content_frame)
            .setAspectRatioListener(
                object : AspectRatioFrameLayout.AspectRatioListener {
                    var curAspectRatio = 1.0f
                    override fun onAspectRatioUpdated(
                        targetAspectRatio: Float,
                        naturalAspectRatio: Float,
                        aspectRatioMismatch: Boolean
                    ) {
                        // Repeated reports of the same target ratio are suppressed; only real
                        // changes reach listeners.
                        if (curAspectRatio == targetAspectRatio) {
                            return
                        }
                        curAspectRatio = targetAspectRatio
                        eventListeners.forEach {
                            it.onVideoAspectRatioChanged(targetAspectRatio)
                        }
                    }
                }
            )
    }

    /**
     * metadataComponent must be non-null or the assertion throws.
     */
    override fun clearGraphicOverlay() {
        fireClearGraphicsOverlayEvent()
        player.metadataComponent!!.removeMetadataOutput(metadataOutput)
    }

    /**
     * Once attached, every metadata output from the player triggers a full overlay refresh.
     */
    override fun monitorGraphicOverlayChange() {
        graphicEnabled = true
        player.metadataComponent!!.addMetadataOutput(metadataOutput)
    }

    /**
     * The metadata contents are not read. Arrival of any metadata only prompts re-reading the
     * manifest's event streams.
     */
    private val metadataOutput = MetadataOutput {
        processGraphicsOverlayUpdate()
    }

    /**
     * Only these two scheme ids mark overlay streams; any other event stream is ignored for
     * graphics.
     */
    private fun isGraphicEventStream(evtStream: EventStream): Boolean {
        return evtStream.schemeIdUri == "urn:dalvivel:dash:overlayinfo:json" ||
                evtStream.schemeIdUri == "overlayInfo"
    }

    /**
     * Takes the first matching stream of the period; a null period or no match gives null.
     */
    private fun extractEventStream(period: Period?): EventStream? {
        return period?.eventStreams?.firstOrNull { associatedEventStream ->
            isGraphicEventStream(associatedEventStream)
        }
    }

    /**
     * Uses the half-open interval from start up to but not including end, and returns the first
     * match. An event at 10,000,000 µs lasting 5000 ms covers 10000 to 14999 ms, so position 15000
     * gives -1. The index is shared between presentationTimesUs and events.
     */
    private fun extractCurrentEventIdx(evtStream: EventStream, curPlayerPositionMs: Long): Int {
        evtStream.presentationTimesUs.forEachIndexed { i, presentationTimeUs: Long ->
            val startMs: Long = presentationTimeUs / 1000L
            val endMs: Long = startMs + evtStream.events[i].durationMs
            if (startMs <= curPlayerPositionMs && endMs > curPlayerPositionMs) {
                return i
            }
        }
        return -1
    }

    /**
     * Decodes the message bytes as UTF-8 and restores the encoded characters before parsing.
     * JSONArray throws JSONException when the result is not a JSON array.
     */
    private fun buildGraphicEvent(msgData: ByteArray): JSONArray {
        var graphicPayload = String(msgData, charset = Charsets.UTF_8)
        // restores XML encoded entities for double quote and space
        graphicPayload = graphicPayload.replace("& ;", " ") // originally encoded space
                .replace("&\";", "\"") // originally encoded  double quote
                .replace("<messageData>", "") // strips out the XML tag of message data
                .replace("</messageData>", "")
        return JSONArray(graphicPayload)
    }

    /**
     * The current payload goes out at once, then a delayed refresh is planned for when the active
     * cue ends.
     */
    private fun processGraphicsOverlayUpdate() {
        updateGraphicOverlay()
        scheduleGraphicsOverlayUpdateWhenEventEnd()
    }

    /**
     * Nothing is scheduled without a DASH manifest, an overlay event stream in the current period
     * or an event active at the playhead.
     */
    private fun scheduleGraphicsOverlayUpdateWhenEventEnd() {
        if (player.currentManifest == null) {
            Log.w(TAG, "Player.currentManifest is null, return")
            return
        }
        val manifest = player.currentManifest as? DashManifest ?: return
        val currentPeriod = manifest.getPeriod(player.currentPeriodIndex)
        val evtStream = extractEventStream(currentPeriod) ?: return
        // Event and cue times count from the period's start, so the position does too.
        val positionMs = player.currentPosition -
            player.currentTimeline.getPeriod(player.currentPeriodIndex, Timeline.Period()).positionInWindowMs
        // The index is only checked for -1; the loop below walks every event of the stream, not
        // just the active one.
        val currentEventIdx = extractCurrentEventIdx(evtStream, positionMs)
        if (currentEventIdx == -1) {
            return
        }

        evtStream.events.forEach { message ->
            val graphicPayload = buildGraphicEvent(message.messageData)

            for (i in 0 until graphicPayload.length()) {
                val oriCue = graphicPayload.getJSONObject(i)

                try {
                    // The end is the cue's playTime plus the enclosing event's duration. A missing
                    // or non-numeric playTime throws JSONException, which the catch below logs,
                    // and the cue is skipped.
                    val eventEndTimeMs = oriCue.getInt("playTime") + message.durationMs
                    // A cue starting more than 100 ms after the playhead ends the whole method, so
                    // later events are not scanned. With position 10000, playTime 10150 gives
                    // 10050 > 10000 and stops the scan.
                    if (oriCue.getInt("playTime") - 100 > positionMs) {
                        // Stop if no further events ahead
                        return
                    }
                    var delayMs = 0L
                    // For example, playTime 20000, duration 5000 and position 21000 give an end of
                    // 25000 and a delay of 25000 - 21000 + 100 = 4100 ms. Cues already over get no
                    // post.
                    if (eventEndTimeMs > positionMs) {
                        // Add 100ms safeguard
                        delayMs = eventEndTimeMs - positionMs + 100
                        // Posted on the main looper, so the refresh runs on the main thread even
                        // when this method was called from a player callback.
                        Handler(Looper.getMainLooper()).postDelayed({
                            updateGraphicOverlay()
                        }, delayMs)
                    }
                } catch ( err: JSONException) {
                    Log.e(TAG, "Failed to get playTime", err)
                }
            }
        }
    }

    /**
     * An empty array with offset 0 means no overlay is shown.
     */
    private fun fireClearGraphicsOverlayEvent() {
        eventListeners.forEach {
            it.onGraphicOverlayChanged(JSONArray("[]"), 0)
        }
    }

    /**
     * Finds the event active at the playhead, moving to the next period when the playhead has
     * passed its start, and sends that payload with the offset into the event. Then it sends the
     * following payload. Clears the overlay when there is no overlay stream or no active event.
     */
    private fun updateGraphicOverlay() {
        if (player.currentManifest !is DashManifest) {
            return
        }
        val manifest = player.currentManifest as DashManifest
        val currentPeriodIdx = player.currentPeriodIndex
        var currentPeriod = manifest.getPeriod(currentPeriodIdx)
        var nextPeriod: Period? = null
        var curPositionMs = player.currentPosition
        var nextPeriodStartTimeMs: Long = 0

        val timeline = player.currentTimeline
        // A next period exists only when the current index is below the last period index.
        if (timeline.periodCount - 1 > currentPeriodIdx) {
            nextPeriod = manifest.getPeriod(currentPeriodIdx + 1)
        }
        if (nextPeriod != null) {
            // The next period's start is kept relative to the current period's start. For example,
            // starts of 0 and 60000 ms give 60000.
            nextPeriodStartTimeMs = nextPeriod.startMs - currentPeriod.startMs
        }

        // With an empty timeline the position is left window-relative.
        if (!timeline.isEmpty) {
            val period = timeline.getPeriod(currentPeriodIdx, Timeline.Period())
            // Make the player position relative to the current period
            curPositionMs -= period.positionInWindowMs
        }

        // For example, with the next period at 60000, a relative position of 61000 becomes 1000
        // into the next period, and that period's events are used.
        if (nextPeriod != null && curPositionMs > nextPeriodStartTimeMs) {
            // Position is already past the start of the next period, so use that period
            curPositionMs -= nextPeriodStartTimeMs
            currentPeriod = nextPeriod
        }

        val evtStream: EventStream = extractEventStream(currentPeriod) ?: run {
            fireClearGraphicsOverlayEvent()
            return
        }
        val nextPeriodEvtStream: EventStream? = extractEventStream(nextPeriod)
        val currentEventIdx = extractCurrentEventIdx(evtStream, curPositionMs)
        if (currentEventIdx == -1) {
            fireClearGraphicsOverlayEvent()
            return
        }
        // Presentation times are in microseconds; dividing by 1000 aligns them with the
        // millisecond playhead.
        val currentEventPlayTimeMs = evtStream.presentationTimesUs[currentEventIdx] / 1000

        val currentGraphicPayload = buildGraphicEvent(evtStream.events[currentEventIdx].messageData)
        // For example, an event at 30,000,000 µs and a playhead at 32500 ms give an offset of 2500
        // ms into the event.
        val offsetInMillis = curPositionMs - currentEventPlayTimeMs

        eventListeners.forEach {
            it.onGraphicOverlayChanged(currentGraphicPayload, offsetInMillis.toInt())
        }

        // The next payload is the following event in the same stream, else the first event of the
        // next period's overlay stream, else an empty array.
        var nextGraphicPayload = JSONArray("[]")
        if (currentEventIdx < evtStream.presentationTimesUs.size - 1) {
            nextGraphicPayload = buildGraphicEvent(evtStream.events[currentEventIdx + 1].messageData)
        }
        else if (nextPeriodEvtStream != null) {
            // Display first event for upcoming period
            nextGraphicPayload = buildGraphicEvent(nextPeriodEvtStream.events[0].messageData)
        }

        eventListeners.forEach {
            it.onNextGraphicOverlayChanged(nextGraphicPayload)
        }
    }

    /**
     * Throws until a load has succeeded, because curUri is asserted non-null.
     */
    override fun getSourceUri(): String {
        return curUri!!
    }

    override fun play() {
        // Only the intent to play is set; actual playback also needs the player to be READY.
        player.playWhenReady = true
    }

    override fun pause() {
        player.playWhenReady = false
    }

    /**
     * Scans every period, adaptation set and representation. A later JPEG representation
     * overwrites an earlier one, and periodDurationUs ends as the last period's duration. A JPEG
     * representation without tileLayout, or one that is not multi-segment, throws. Non-DASH
     * manifests give null.
     */
    override fun getThumbnailTileInfo(): ThumbnailTileInfo? {
        val manifest = player.currentManifest
        if (manifest is DashManifest) {
            val rst = ThumbnailTileInfo()
            var isTileInfoFound = false
            for (periodIdx in 0 until manifest.periodCount) {
                val period: Period = manifest.getPeriod(periodIdx)
                rst.periodDurationUs = manifest.getPeriodDurationUs(periodIdx)
                for (adapIdx in 0 until period.adaptationSets.size) {
                    val adap: AdaptationSet = period.adaptationSets[adapIdx]
                    for (repIdx in 0 until adap.representations.size) {
                        val rep = adap.representations[repIdx]
                        if (rep.format.containerMimeType == MimeTypes.IMAGE_JPEG) {
                            val layout = rep.format.tileLayout!!
                            // rep.containerMimeType is "image/jpeg" for thumbnails
                            rst.layout = layout
                            rst.dimension = intArrayOf(rep.format.width, rep.format.height)
                            rst.segments = (rep as Representation.MultiSegmentRepresentation)
                            isTileInfoFound = true
                        }
                    }
                }
            }
            if (isTileInfoFound) {
                return rst
            }
        }
        return null
    }

    /**
     * Obtain the current playhead of the playing MediaPresentation.
     *
     * @return the [PlayheadInfo] object contains the information of the playhead if MediaPresentation is playing,
     * null otherwise.
     */
    override fun getPlayhead(): PlayheadInfo? {
        // One snapshot feeds the whole computation, so window, manifest and position come from the
        // same moment.
        val playerState = getExoPlayerPlaybackState()
        if (playerState.currentWindow == null) {
            return null
        }
        if (playerState.currentManifest == null) {
            return null
        }

        val manifest = playerState.currentManifest ?: return null

        var absoluteTime: Date? = null
        var currentNTPTime: Long = 0

        // For DASH the media time is period start + window offset in that period + playhead.
        // Period start 1000, offset 500 and position 2000 give 3500, which seekTo maps back to
        // 2000.
        if (playerState.currentManifest is DashManifest) {
            val dashManifest = manifest as DashManifest
            val currentPeriod = dashManifest.getPeriod(playerState.currentWindow!!.firstPeriodIndex)

            // windowStartTimeMs is C.TIME_UNSET, a negative value, when the wall-clock start is
            // unknown; absoluteTime then stays null.
            if (playerState.currentWindow!!.windowStartTimeMs >= 0) {
                absoluteTime = Date(playerState.currentWindow!!.windowStartTimeMs + playerState.currentPosition)
            }
            val currentMediaTime = currentPeriod.startMs +
                    playerState.currentWindow!!.positionInFirstPeriodMs +
                    playerState.currentPosition

            if (playerState.currentWindow!!.windowStartTimeMs >= 0) {
                // The window's own notion of now; it stays 0 when the start time is unknown.
                currentNTPTime = playerState.currentWindow!!.currentUnixTimeMs
            }

            return PlayheadInfo(absoluteTime, currentMediaTime, currentNTPTime)
        } else if (playerState.currentManifest is HlsManifest) {
            if (playerState.currentWindow!!.windowStartTimeMs >= 0) {
                absoluteTime = Date(playerState.currentWindow!!.windowStartTimeMs + playerState.currentPosition)
            }
            // For HLS, the media time is the absolute wall-clock position in milliseconds, or the
            // window position when the start time is unknown (the DVR window then begins at 0).
            val currentTimeMs = absoluteTime?.time ?: playerState.currentPosition

            if (playerState.currentWindow!!.windowStartTimeMs >= 0) {
                currentNTPTime = playerState.currentWindow!!.currentUnixTimeMs
            }

            return PlayheadInfo(absoluteTime, currentTimeMs, currentNTPTime)
        }
        // Manifests that are neither DASH nor HLS give no playhead.
        return null
    }

    /**
     * Obtain the window duration of the playing MediaPresentation.
     *
     * @return the [DvrWindowInfo] object contains the information of the DVR window if MediaPresentation is playing,
     * null otherwise.
     */
    override fun getDvrWindow(): DvrWindowInfo? {
        // DASH begins the window at period start plus the window's offset in it. HLS uses the
        // wall-clock start in milliseconds, or 0 when unknown. Both use the window duration as
        // length.
        val playerState = getExoPlayerPlaybackState()
        if (playerState.currentWindow == null) {
            return null
        }
        if (playerState.currentManifest == null) {
            return null
        }

        var dvrWindowStartTime: Date? = null
        var dvrWindowBeginTime: Long = 0
        val dvrWindowLength: Long

        // The window is fetched again from the snapshot's timeline and index.
        val currentWindow = playerState.currentTimeline.getWindow(
            playerState.currentWindowIndex, Timeline.Window()
        )

        if (playerState.currentManifest is DashManifest) {
            val dashManifest = playerState.currentManifest as DashManifest
            val currentPeriod = dashManifest.getPeriod(currentWindow.firstPeriodIndex)

            if (currentWindow.windowStartTimeMs >= 0) {
                dvrWindowStartTime = Date(currentWindow.windowStartTimeMs)
            }
            dvrWindowBeginTime = currentPeriod.startMs + currentWindow.positionInFirstPeriodMs

            dvrWindowLength = currentWindow.durationMs

            return DvrWindowInfo(dvrWindowStartTime, dvrWindowBeginTime, dvrWindowLength);

        } else if (playerState.currentManifest is HlsManifest) {
            if (currentWindow.windowStartTimeMs >= 0) {
                dvrWindowStartTime = Date(currentWindow.windowStartTimeMs)
            }

            dvrWindowBeginTime = dvrWindowStartTime?.time ?: 0

            dvrWindowLength = currentWindow.durationMs

            return DvrWindowInfo(dvrWindowStartTime, dvrWindowBeginTime, dvrWindowLength);
        }
        return null
    }

    /**
     * Obtain the media duration of the playing MediaPresentation.
     *
     * @return the media duration of the playing MediaPresentation.
     */
    override fun getMediaDurationMs(): Long {
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown, and that value is passed
        // through.
        return player.duration
    }

    /**
     * Obtain the current bitrate of the playing MediaPresentation.
     *
     * @return the current bitrate of the playing MediaPresentation.
     */
    override fun getBitrate(): Double {
        // Reads the bitrate of the current video format; when the format has no bitrate,
        // ExoPlayer's Format.NO_VALUE (-1) comes back as -1.0.
        val p = player
        if (p is SimpleExoPlayer) {
            val videoFormat = p.videoFormat
            if (videoFormat != null) {
                return videoFormat.bitrate.toDouble()
            }
        }
        return 0.0
    }

    /**
     * Obtain the estimated network throughput.
     *
     * @return the bitrate estimate of the bandwidth meter.
     */
    override fun getThroughput(): Double {
        // Returns the bandwidth meter's bits-per-second estimate, converted to Double.
        return playerView.bandwidthMeter.bitrateEstimate.toDouble()
    }

    /**
     * Obtain the current video width of the playing MediaPresentation.
     *
     * @return the current video width of the playing MediaPresentation.
     */
    override fun getWidth(): Int {
        // Gives 0 when the player is not a SimpleExoPlayer or no video format is selected yet.
        val p = player
        if (p is SimpleExoPlayer) {
            val videoFormat = p.videoFormat
            if (videoFormat != null) {
                return videoFormat.width
            }
        }
        return 0
    }

    /**
     * Obtain the current video height of the playing MediaPresentation.
     *
     * @return the current video height of the playing MediaPresentation.
     */
    override fun getHeight(): Int {
        // Same fallback as getWidth: 0 without a SimpleExoPlayer or a video format.
        val p = player
        if (p is SimpleExoPlayer) {
            val videoFormat = p.videoFormat
            if (videoFormat != null) {
                return videoFormat.height
            }
        }
        return 0
    }

    /**
     * Seek to the specified playhead for the playing MediaPresentation.
     *
     * @param time the requested playhead.
     * @param showController flag to show the media player control or not.
     */
    override fun seekTo(time: MediaTime, showController: Boolean) {

        // Determine the playing player state.
        val playerState = getExoPlayerPlaybackState()
        // Without a current window there is nothing to map the time onto, so the call does
        // nothing.
        if (playerState.currentWindow == null) {
            return
        }

        // Try to seek to the specified media time.
        var destPositionMs: Long
        // Both time types are mapped to a position in the current window; any other type ends the
        // call.
        when (time) {
            is MediaPresentationTime -> {
                destPositionMs = time.resolveToWindowPositionMs(playerState)
            }
            is WallClockTime -> {
                destPositionMs = time.resolveToWindowPositionMs(playerState)
            }
            else -> {
                // Media time type is invalid.
                return
            }
        }

        // Clamped to the window: a target of -300 becomes 0, and one past the window's length
        // becomes its duration.
        destPositionMs = Math.max(destPositionMs, 0)
        destPositionMs = Math.min(destPositionMs, playerState.currentWindow!!.durationMs)

        // While the playhead is at or below 500 ms, a target within 500 ms of it, either way,
        // issues no seek. Past 500 ms every seek goes through.
        if (playerState.currentPosition > 500 ||
            destPositionMs > playerState.currentPosition + 500 ||
            destPositionMs < playerState.currentPosition - 500
        ) {
            // Seeks within the current window index taken from the snapshot.
            player.seekTo(
                playerState.currentWindowIndex,
                destPositionMs
            )
        }
        // The controller is shown after every call that resolves a target.
        playerView.setControllerVisibility(true)
    }

    /**
     * Seek to the specified playhead in media presentation time.
     *
     * @param positionMs the playhead in media presentation time.
     */
    override fun seekToWindowPosition(positionMs: Long) {
        // Takes a position in the current window and uses ExoPlayer's default-window seek.
        player.seekTo(positionMs)
    }

    override suspend fun getCurrentPositionInMS(): Long {
        return player.currentPosition
    }

    /**
     * Obtain the live latency (in millisecond) for the playing MediaPresentation.
     *
     * @return the live latency (int ms unit) if MediaPresentation is playing, 0 otherwise.
     */
    override fun getLiveLatencyInMS(): Long {
        // Only dynamic windows on a non-empty timeline have a latency; otherwise 0. Uses the
        // device clock: window start 1,000,000, position 4000 and now 1,010,000 give 6000 ms.
        if (player.isCurrentWindowDynamic && !player.currentTimeline.isEmpty) {
            val window = player.currentTimeline.getWindow(player.currentWindowIndex, Timeline.Window())
            val currentAbsoluteTime = window.windowStartTimeMs + player.currentPosition

            return System.currentTimeMillis() - currentAbsoluteTime
        }
        return 0
    }

    /**
     * Builds on the selector's current parameters, so other track preferences stay as they were.
     */
    override fun setPreferredSubtitleLanguage(language: String?) {
        trackSelector.setParameters(trackSelector.parameters.buildUpon()
            .setPreferredTextLanguage(language))
    }

    /**
     * Presentation times in the results include the period's start; see extractScte35Events.
     */
    override fun getScte35EventsInCurrentPeriod(): List<Scte35Event> {
        // Returns an empty list when there is no DASH manifest.
        val manifest = player.currentManifest as? DashManifest ?: return emptyList()
        val currentPeriod = manifest.getPeriod(player.currentPeriodIndex)
        val scte35Events = mutableListOf<Scte35Event>()
        currentPeriod.eventStreams.forEach {
            extractScte35Events(currentPeriod, it, scte35Events)
        }
        return scte35Events
    }

    /**
     * Events are gathered period by period in manifest order, then in each period's stream order.
     */
    override fun getAllScte35Events(): List<Scte35Event> {
        val manifest = player.currentManifest as? DashManifest ?: return emptyList()
        val scte35Events = mutableListOf<Scte35Event>()
        for (index in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(index)
            period.eventStreams.forEach {
                extractScte35Events(period, it, scte35Events)
            }
        }
        return scte35Events
    }

    /**
     * The latency of a live window: its current Unix time against the wall-clock time at the
     * playhead, in seconds. Null when the window is not live or its start time is unknown.
     */
    override fun getPresentationLatencyInfo(): PresentationLatencyInfo? {
        // Window start 1,000,000 and position 4000 give a wall-clock playhead of 1,004,000. With
        // currentUnixTimeMs 1,010,000 the latency is 6.0 s.
        val window = currentWindow()
        if (window == null || !window.isLive() || window.windowStartTimeMs == C.TIME_UNSET) {
            return null
        }
        val wallClockMs = window.windowStartTimeMs + player.currentPosition
        val currentTimeMs = window.currentUnixTimeMs

        return PresentationLatencyInfo(Date(wallClockMs), "Live offset", (currentTimeMs - wallClockMs) / 1000.0, Date(currentTimeMs))
    }

    /**
     * Overrides the target live latency; null clears the override.
     */
    override fun setTargetLiveLatencyOverride(offsetMs: Long?) {
        // Milliseconds are converted to microseconds. Null maps to C.TIME_UNSET, which removes the
        // override. The value is kept so that it reads back, and the live speed control of the
        // player view applies it.
        if (offsetMs != null) {
            Log.d(TAG, "setTargetLiveLatencyOverride: $offsetMs ms")
            // For example, 3000 ms becomes 3,000,000 µs.
            targetLiveOffsetOverrideUs = C.msToUs(offsetMs)
        } else {
            targetLiveOffsetOverrideUs = C.TIME_UNSET
        }
        // With no speed control on the view, the value is only stored.
        playerView.livePlaybackSpeedControl?.setTargetLiveOffsetOverrideUs(targetLiveOffsetOverrideUs)
    }

    /**
     * Converts back to milliseconds, 3,000,000 µs giving 3000; -1 means no override is set.
     */
    override fun getTargetLiveLatencyOverride(): Long {
        return if (targetLiveOffsetOverrideUs != C.TIME_UNSET) {
            C.usToMs(targetLiveOffsetOverrideUs)
        } else {
            -1
        }
    }

    override fun getManifestTargetLiveLatency(): Long {
        // Read from the current window's live configuration; 0 without a window or configuration.
        return currentWindow()?.liveConfiguration?.targetOffsetMs ?: 0
    }

    override fun getMinimumLiveLatency(): Long {
        return currentWindow()?.liveConfiguration?.minOffsetMs ?: 0
    }

    override fun getMaximumLiveLatency(): Long {
        return currentWindow()?.liveConfiguration?.maxOffsetMs ?: 0
    }

    override fun isPaused(): Boolean {
        // Based only on playWhenReady, so a player buffering with playWhenReady set counts as not
        // paused.
        return !player.playWhenReady
    }

    override fun isEnded(): Boolean {
        return player.playbackState == Player.STATE_ENDED
    }

    /**
     * Appends to the caller's list. Only the SCTE-35 XML+binary scheme is read, and events whose
     * data the extractor cannot parse are skipped. Durations go from ms to µs. With a period, the
     * time becomes the event time plus the period start in µs: 2,000,000 µs in a period starting
     * at 60,000 ms gives 62,000,000.
     */
    fun extractScte35Events(
        period: Period?,
        eventStream: EventStream,
        scte35Events: MutableList<Scte35Event>
    ) {
        // A new extractor is made per call.
        val scte35DataExtractor = Scte35DataExtractor()

        if (eventStream.schemeIdUri == "urn:scte:scte35:2014:xml+bin") {
            var evtPresentationTimeUs: Long
            for (idx in 0 until eventStream.events.size) {
                val evt = eventStream.events[idx]
                val scte35Data = scte35DataExtractor.extractData(evt.messageData)

                scte35Data?.let { scte35 ->
                    // Fall back to the first presentation time when the index is out of range
                    evtPresentationTimeUs = if (idx < eventStream.presentationTimesUs.size) {
                        eventStream.presentationTimesUs[idx]
                    } else {
                        eventStream.presentationTimesUs[0]
                    }
                    if (period != null) {
                        // A negative period start is marked with Long.MIN_VALUE rather than an
                        // offset time.
                        evtPresentationTimeUs = if (period.startMs < 0) {
                            Long.MIN_VALUE
                        } else {
                            evtPresentationTimeUs + period.startMs * 1000
                        }
                    }
                    scte35Events.add(
                        Scte35Event(
                            evt.id,
                            evt.value,
                            evt.durationMs * 1000,
                            scte35,
                            evtPresentationTimeUs
                        )
                    )
                }
            }
        }
    }

    override fun isLiveStream(): Boolean {
        // Reflects whether ExoPlayer reports the current window as live.
        return player.isCurrentWindowLive
    }

    override fun getDuration(): Long {
        return player.duration
    }

    /**
     * Both renderer indices 0 and 1 are toggled together; the subtitle renderer at index 2 keeps
     * its state.
     */
    override fun setVideoRendererEnabled(enabled: Boolean) {
        val newParams = trackSelector.parameters
            .buildUpon()
            .setRendererDisabled(0, !enabled)
            .setRendererDisabled(1, !enabled)
            .build()
        trackSelector.setParameters(newParams)
    }

    override fun setAudioVolume(volume: Float) {
        // Without an audio component the volume is left unchanged, and getAudioVolume reports -1.
        player.audioComponent?.volume = volume
    }

    override fun getAudioVolume(): Float {
        return player.audioComponent?.volume ?: -1f
    }

    override fun getBufferAheadMs(): Long? {
        // For example, buffered to 12000 ms with the playhead at 9000 gives 3000 ms.
        return player.bufferedPosition - player.currentPosition
    }

    /**
     * The current window of the timeline, or null when the timeline is empty.
     */
    private fun currentWindow(): Timeline.Window? {
        // Checking for empty first avoids getWindow failing on a timeline without windows.
        if (player.currentTimeline.isEmpty) {
            return null
        }
        return player.currentTimeline.getWindow(player.currentWindowIndex, Timeline.Window())
    }

    /**
     * Holds one reading of the player state so that a single query works on consistent values.
     * currentWindow is null when the index has no window.
     */
    private class ExoPlayerPlaybackInfo {
        lateinit var currentTimeline: Timeline
        var currentManifest: Any? = null
        var currentWindowIndex: Int = 0
        var currentPosition: Long = 0
        var currentWindow: Timeline.Window? = null
    }

    /**
     * Each property is read from the player once, before the window lookup.
     */
    private fun getExoPlayerPlaybackState(): ExoPlayerPlaybackInfo {
        val currentTimeline = player.currentTimeline
        val currentManifest: Any? = player.currentManifest
        val currentWindowIndex = player.currentWindowIndex
        val currentPosition = player.currentPosition
        val playerState = ExoPlayerPlaybackInfo()
        playerState.currentTimeline = currentTimeline
        playerState.currentManifest = currentManifest
        playerState.currentWindowIndex = currentWindowIndex
        playerState.currentPosition = currentPosition
        // An empty timeline has no window at the index, and getWindow throws
        // IndexOutOfBoundsException; the window is then recorded as null.
        try {
            playerState.currentWindow = playerState.currentTimeline.getWindow(
                playerState.currentWindowIndex, Timeline.Window()
            )
        } catch (e: IndexOutOfBoundsException) {
            playerState.currentWindow = null
        }
        return playerState
    }

    /**
     * This reverses the media time in getPlayhead. For example, media time 3500, period start 1000
     * and window offset 500 give a window position of 2000. For HLS the window's wall-clock start
     * (0 when unknown) is taken off.
     */
    private fun MediaPresentationTime.resolveToWindowPositionMs(playerState: ExoPlayerPlaybackInfo): Long {
        // For HLS, time 1,005,000 with window start 1,000,000 gives 5000. An unknown start counts
        // as 0, so the time is used as the position.
        val window = playerState.currentTimeline.getWindow(
            playerState.currentWindowIndex,
            Timeline.Window()
        )
        val manifest = playerState.currentManifest as? DashManifest
            ?: return timeMs - Math.max(window.windowStartTimeMs, 0)
        val period = manifest.getPeriod(window.firstPeriodIndex)
        return timeMs - period.startMs - window.positionInFirstPeriodMs
    }

    /**
     * The date minus the window's wall-clock start: 1,007,000 with a start of 1,000,000 gives 7000
     * ms.
     */
    private fun WallClockTime.resolveToWindowPositionMs(playerState: ExoPlayerPlaybackInfo): Long {
        val window = playerState.currentTimeline.getWindow(
            playerState.currentWindowIndex,
            Timeline.Window()
        )
        return date.time - window.windowStartTimeMs
    }

    /**
     * Times are turned from milliseconds into seconds: start 4000 and end 6000 give a start of 4.0
     * and a duration of 2.0. Loads that are not audio or video media data give null.
     */
    private fun createSegmentInfo(
        loadEventInfo: LoadEventInfo?,
        mediaLoadData: MediaLoadData?
    ): MediaSegmentInfo? {
        var segment: MediaSegmentInfo? = null
        // Video segments also carry resolution and frame rate; audio segments carry only codec and
        // bitrate.
        if (mediaLoadData != null && mediaLoadData.trackType == C.TRACK_TYPE_VIDEO && mediaLoadData.dataType == C.DATA_TYPE_MEDIA) {
            segment = VideoSegmentInfo(
                loadEventInfo?.uri?.lastPathSegment ?: "",
                mediaLoadData.mediaStartTimeMs / 1000.0,
                (mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs) / 1000.0,
                loadEventInfo!!.bytesLoaded,
                loadEventInfo.loadDurationMs,
                mediaLoadData.trackFormat?.codecs ?: "",
                mediaLoadData.trackFormat?.bitrate ?: 0,
                mediaLoadData.trackFormat?.width ?: 0,
                mediaLoadData.trackFormat?.height ?: 0,
                (mediaLoadData.trackFormat?.frameRate ?: 0f).toDouble()   // converts from Float to Double
            )
        } else if (mediaLoadData != null && mediaLoadData.trackType == C.TRACK_TYPE_AUDIO && mediaLoadData.dataType == C.DATA_TYPE_MEDIA) {
            segment = AudioSegmentInfo(
                loadEventInfo?.uri?.lastPathSegment ?: "",
                mediaLoadData.mediaStartTimeMs / 1000.0,
                (mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs) / 1000.0,
                loadEventInfo!!.bytesLoaded,
                loadEventInfo.loadDurationMs,
                mediaLoadData.trackFormat?.codecs ?: "",
                mediaLoadData.trackFormat?.bitrate ?: 0
            )
        }
        return segment
    }

    private fun initDrmSessionManager(drmInfo: DrmInfo): DrmSessionManager? {
        // An unrecognised scheme string gives no UUID; listeners get an error and the build fails.
        val uuid = Util.getDrmUuid(drmInfo.drmScheme.string)
        if (uuid == null) {
            eventListeners.forEach {
                it.onError(PlaybackError(ErrorCode.DRM_PROTECTED_CONTENT, "Unknown Drm schema ${drmInfo.drmScheme.string}"))
            }
            return null
        }
        val licenseDataSourceFactory = DefaultHttpDataSourceFactory(
            Util.getUserAgent(playerView.context, "harmonic_player_sdk")
        )

        var drmCallback: MediaDrmCallback
        if (drmInfo.drmScheme == DrmInfo.DrmScheme.CLEARKEY) {
            // ClearKey answers key requests locally from the supplied keys, with no license
            // server.
            drmCallback = LocalMediaDrmCallback(
                drmInfo.drmClearKeys ?: byteArrayOf()
            )
        } else {
            val licenseUrl = drmInfo.drmLicenseUrl
            drmCallback = HttpMediaDrmCallback(
                licenseUrl,
                licenseDataSourceFactory
            )
            // Each entry becomes a request property on every license request.
            drmInfo.drmKeyRequestProperties?.forEach {
                (drmCallback as HttpMediaDrmCallback).setKeyRequestProperty(it.key, it.value)
            }
        }

        // ensure device support required DRM
        try {
            // Opening a MediaDrm probes device support before any session exists; close() replaces
            // release() from API 28.
            val mediaDrm = MediaDrm(uuid)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mediaDrm.close()
            } else {
                mediaDrm.release()
            }
        } catch (ex: UnsupportedSchemeException) {
            eventListeners.forEach {
                it.onError(
                    PlaybackError(
                        ErrorCode.DRM_PROTECTED_CONTENT,
                        "Error initializing DRM, device does not support ${drmInfo.drmScheme.string}"
                    )
                )
            }
            return null
        }

        // Multi-session is enabled when the media uses key rotation.
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(drmInfo.drmKeyRotation)
            .build(drmCallback)
    }

    override fun getPlaybackRate(): Double {
        // 1.0 is normal speed.
        return player.playbackParameters.speed.toDouble()
    }

    override fun setRepeatMode(repeatMode: Int) {
        // Takes ExoPlayer's Player.REPEAT_MODE_* values as they are.
        player.repeatMode = repeatMode
    }
}
