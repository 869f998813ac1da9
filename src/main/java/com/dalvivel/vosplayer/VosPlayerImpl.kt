/*
 * Wraps the player owned by an AbstractPlayerView, turning its core callbacks into a PlaybackState
 * and into events for registered PlayerEventListeners, while also driving addons and retries. A
 * load first resets the retry strategy and then calls prepareAndLoad. That rebuilds the player,
 * attaches the core listener, prepares addons and stacks their overlays, then creates a new stat
 * collector and PlaybackContext and starts loading. Buffering, errors and stopped file transfers
 * feed the RetryStrategy, whose onRetry callback runs prepareAndLoad again with the media info it
 * derives. Every playbackState assignment is passed on to the retry strategy and to the current
 * stat collector.
 */
package com.dalvivel.vosplayer

import android.util.Log
import android.view.ViewGroup

import com.dalvivel.vosplayer.addon.PlaybackContext
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.addon.PlayerContext
import com.dalvivel.vosplayer.baseplayer.AbstractPlayerView
import com.dalvivel.vosplayer.baseplayer.CorePlayerEventListener
import com.dalvivel.vosplayer.baseplayer.MediaSegmentInfo
import com.dalvivel.vosplayer.event.AdEvent
import com.dalvivel.vosplayer.event.LoadEvent
import com.dalvivel.vosplayer.event.PauseEvent
import com.dalvivel.vosplayer.event.PlayingEvent
import com.dalvivel.vosplayer.event.SeekBeginEvent
import com.dalvivel.vosplayer.event.SeekEndEvent
import com.dalvivel.vosplayer.event.StallEvent
import com.dalvivel.vosplayer.event.StopEvent
import com.dalvivel.vosplayer.net.FileTransfer
import com.dalvivel.vosplayer.net.TransferStatus
import com.dalvivel.vosplayer.net.TransferStatusListener
import com.dalvivel.vosplayer.retry.RetryEventListener
import com.dalvivel.vosplayer.retry.RetryPolicy
import com.dalvivel.vosplayer.retry.RetryStrategy
import com.dalvivel.vosplayer.scte35.Scte35Event
import com.dalvivel.vosplayer.timeline.MediaTime

import java.util.concurrent.CopyOnWriteArrayList

internal class VosPlayerImpl(override val playerView: AbstractPlayerView) : VosPlayer {

    val playerAddons = ArrayList<PlayerAddon>()
    var playbackContext: PlaybackContext? = null
    private var mediaStatCollector: DefaultMediaStatCollector? = null
    /**
     * Replaced at the end of every loadMedia, either by the media's own policy or by one built
     * from its URL count; for example, three URLs give RetryPolicy(3).
     */
    private var retryPolicy = RetryPolicy(1)
    private val retryStrategy: RetryStrategy = RetryStrategy()
    private val lowLatencyEventReporter = LowLatencyEventReporter()

    val addonListeners = ArrayList<AddonListener>()

    /**
     * onRetry depends on an earlier load, because the !! on playbackContext's media info throws if
     * no load has run yet. The retry media info is derived from the current context's media.
     * Listeners see its first URL, and then the media is reloaded through prepareAndLoad without
     * retryStrategy.reset, so retries keep counting against the same strategy state.
     */
    private val retryEventListener = object : RetryEventListener {
        override fun onRetry(reason: String) {
            val retryMediaInfo = retryStrategy.getRetryMediaInfo(playbackContext?.mediaInfo!!)
            val message = "Retry with URL: ${retryMediaInfo.urls[0]}, reason: $reason"
            Log.i(Constants.TAG, message)
            playerEventListeners.forEach { eventListener ->
                eventListener.onPlaybackRetryMessage(message)
            }
            prepareAndLoad(retryMediaInfo)
        }

        override fun onMaxRetryCountReached() {
            playerEventListeners.forEach { eventListener ->
                eventListener.onPlaybackRetryMessage("Already reached maximum retry count")
            }
        }
    }

    init {
        // Registering here means the strategy can call back as early as the first load.
        retryStrategy.addEventListener(retryEventListener)
    }

    override val addons: ArrayList<PlayerAddon>
        get() = playerAddons

    /**
     * The addon is only added to the list. It gets prepare calls from the next preparePlayer and
     * loadMedia onward, not for media that is already playing.
     */
    override fun addAddon(addon: PlayerAddon) {
        playerAddons.add(addon)
        addonListeners.forEach { addonListener ->
            addonListener.onAddonAdded(addon)
        }
    }

    /**
     * A new PlayerContext is built on every read, so it always reflects the player that playerView
     * holds after the latest refreshPlayer.
     */
    private val playerContext: PlayerContext
        get() = PlayerContext(
            playerView.player,
            playerView,
            playerView.overlayViewContainer,
            playerView.context
        )

    /**
     * The new option takes effect right away on the current player, if there is one, and on every
     * addon. preparePlayer applies it again whenever the player is rebuilt.
     */
    override var playbackOption: PlaybackOption = PlaybackOption()
        set(value) {
            Log.i(Constants.TAG, "Updating playback option")
            field = value
            // The playing media takes the preferred subtitle language at once.
            playerView.player?.setPreferredSubtitleLanguage(value.preferredSubtitleLanguage)
            playerAddons.forEach { playerAddon ->
                playerAddon.updateAfterPlaybackOptionChanged(value)
            }
        }

    /**
     * The field is assigned before forwarding, so the strategy and collector read the new state.
     * There is no equality check, so setting the same value is forwarded again. The collector is
     * null until the first loadMedia.
     */
    override var playbackState: PlaybackState = PlaybackState.IDLE
        set(value) {
            field = value

            retryStrategy.onPlaybackStateChanged(field)

            mediaStatCollector?.onPlaybackStateChanged(field)
        }

    /**
     * Dispatch loops iterate a snapshot, so a listener can add or remove listeners from inside a
     * callback without breaking the loop.
     */
    private val playerEventListeners = CopyOnWriteArrayList<PlayerEventListener>()

    override fun addPlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.add(listener)
    }

    override fun removePlayerEventListener(listener: PlayerEventListener) {
        playerEventListeners.remove(listener)
    }

    /**
     * The options are stored before preparing because preparePlayer and loadMedia read
     * playbackOption. Resetting here is what separates a fresh load from a retry-driven reload.
     */
    override fun load(mediaInfo: MediaInfo, playbackOption: PlaybackOption?) {
        if (playbackOption != null) {
            this.playbackOption = playbackOption
        }

        retryStrategy.reset()
        prepareAndLoad(mediaInfo)
    }

    private fun prepareAndLoad(mediaInfo: MediaInfo) {
        preparePlayer(mediaInfo)
        loadMedia(mediaInfo)
    }

    /**
     * The !! uses below assume refreshPlayer always leaves a player in place. addIfAbsent stops
     * the core listener from being registered twice when the same player instance survives a
     * refresh.
     */
    private fun preparePlayer(mediaInfo: MediaInfo) {
        playerView.refreshPlayer(mediaInfo.isLowLatency)
        playerView.player!!.eventListeners.addIfAbsent(corePlayerEventListener)

        lowLatencyEventReporter.player = playerView.player

        // Set player options
        playerView.player!!.setPreferredSubtitleLanguage(playbackOption.preferredSubtitleLanguage)
        playerView.player!!.targetLiveLatencyOverride = playbackOption.targetLiveLatencyOverride

        // Notify player view and container are recreated
        playerAddons.forEach {
            it.prepareAfterPlayerViewCreated(playerContext)
        }

        // Move addon overlay view to front before playback begin
        val addonsWithOverlay = playerAddons.filter { it.overlayView != null }
        // associateBy keeps only the last addon for each order value, so when two addons share an
        // order, only the later one's overlay is raised.
        val overlaySorter = addonsWithOverlay.associateBy { addon ->
            addon.overlayViewOrder
        }
        // Raising in ascending order leaves the highest order on top; for example, orders 2, 0, 1
        // are raised as 0, 1, 2, so order 2 ends up frontmost.
        overlaySorter.keys.sorted().forEach { order ->
            val addon = overlaySorter[order]
            addon?.overlayView?.bringToFront()
        }
    }

    private fun loadMedia(mediaInfo: MediaInfo) {
        // One snapshot of the options feeds both the LoadEvent and the PlaybackContext.
        val playbackOption = playbackOption
        val loadMediaEvent = LoadEvent(mediaInfo, playbackOption)
        playerEventListeners.forEach { eventListener ->
            eventListener.onLoad(loadMediaEvent)
        }

        // A new collector is created per load and must exist before the LOADING assignment below,
        // so that the collector receives that state.
        mediaStatCollector = DefaultMediaStatCollector(playerView.player!!)

        playbackState = PlaybackState.LOADING

        playbackContext = PlaybackContext(
            mediaInfo,
            playbackOption,
            playerView.player,
            playerView,
            playerView.context,
            mediaStatCollector = mediaStatCollector
        )
        // Addons are prepared with the new context before the player starts loading.
        playerAddons.forEach { playerAddon ->
            playerAddon.prepareBeforePlay(playbackContext!!)
        }
        playbackContext!!.fileTransferManager?.addTransferStatusListener(transferStatusListener)
        playerView.player!!.load(mediaInfo)

        // The policy is replaced only after player.load returns.
        retryPolicy = mediaInfo.retryPolicy ?: RetryPolicy(mediaInfo.urls.size)
    }

    /**
     * The player is stopped first, and then the current context's transfer listener and addon
     * state are cleaned up. playbackContext is not cleared, so a second stop runs that cleanup
     * again. A StopEvent goes out only when leaving a non-IDLE state, so repeated stops emit one
     * event.
     */
    override fun stop() {
        playerView.player?.stop()
        val activePlaybackContext = playbackContext
        if (activePlaybackContext != null) {
            activePlaybackContext.fileTransferManager?.removeTransferStatusListener(transferStatusListener)
            playerAddons.forEach { playerAddon ->
                playerAddon.cleanupAfterStop(activePlaybackContext)
            }
        }
        if (playbackState != PlaybackState.IDLE) {
            playbackState = PlaybackState.IDLE
            val stopEvent = StopEvent()
            playerEventListeners.forEach { eventListener ->
                eventListener.onStopped(stopEvent)
            }
        }
    }

    override fun play() {
        playerView.player?.play()
    }

    override val dvrWindow: DvrWindowInfo?
        get() = playerView.player?.dvrWindow

    override val playhead: PlayheadInfo?
        get() = playerView.player?.playhead

    override fun seekTo(time: MediaTime) {
        playerView.player?.seekTo(time)
    }

    override fun pause() {
        playerView.player?.pause()
    }

    suspend fun getCurrentPlayPositionInMS(): Long {
        // -1 marks "no player", which keeps it distinct from a real position of 0.
        return playerView.player?.getCurrentPositionInMS() ?: -1L
    }

    /**
     * The reads below return neutral defaults (0, 0.0, null or an empty list) while no player
     * exists.
     */
    override val mediaDurationMs: Long
        get() = playerView.player?.mediaDurationMs ?: 0L

    override val bitrate: Double
        get() = playerView.player?.bitrate ?: 0.0

    override val throughput: Double
        get() = playerView.player?.throughput ?: 0.0

    override val width: Int
        get() = playerView.player?.width ?: 0

    override val height: Int
        get() = playerView.player?.height ?: 0

    override val bufferAhead: Long?
        get() = playerView.player?.bufferAheadMs

    /**
     * -1 when there is no player, matching getCurrentPlayPositionInMS.
     */
    val liveLatencyInMS: Long
        get() = playerView.player?.liveLatencyInMS ?: -1L

    override val scte35EventsInCurrentPeriod: List<Scte35Event>
        get() = playerView.player?.scte35EventsInCurrentPeriod
            ?: emptyList()

    override val allScte35Events: List<Scte35Event>
        get() = playerView.player?.allScte35Events
            ?: emptyList()

    /**
     * Registered on each player by preparePlayer; maps raw player callbacks to state changes,
     * public events, stat updates and retry decisions.
     */
    val corePlayerEventListener = object : CorePlayerEventListener {
        override fun onMediaPresentationResumed() {
            if (playbackState != PlaybackState.PLAYING) {
                // The event captures the state before it is overwritten; for example, STALLED to
                // PLAYING reports previousPlaybackState STALLED. Repeated resumes while already
                // PLAYING emit nothing.
                val playingEvent = PlayingEvent(previousPlaybackState = playbackState)
                playbackState = PlaybackState.PLAYING
                playerEventListeners.forEach { eventListener ->
                    eventListener.onPlaying(playingEvent)
                }
            }
        }

        override fun onMediaPresentationPaused() {
            playerView.player?.run {
                // The pause is ignored while in ERROR, so a failed playback is not reported as
                // paused. The qualified this@VosPlayerImpl makes these reads and writes go to this
                // class's state inside the player's run scope.
                if (isPaused && this@VosPlayerImpl.playbackState != PlaybackState.PAUSED && this@VosPlayerImpl.playbackState != PlaybackState.ERROR) {
                    this@VosPlayerImpl.playbackState = PlaybackState.PAUSED
                    val pauseEvent = PauseEvent()
                    playerEventListeners.forEach { eventListener ->
                        eventListener.onPaused(pauseEvent)
                    }
                }
            }

            // This check is independent of the pause check, so one call can emit a PauseEvent
            // followed by a StopEvent.
            playerView.player?.run {
                if (isEnded) {
                    this@VosPlayerImpl.playbackState = PlaybackState.IDLE
                    val stopEvent = StopEvent()
                    playerEventListeners.forEach { eventListener ->
                        eventListener.onStopped(stopEvent)
                    }
                }
            }
        }

        override fun onMediaPresentationBuffering(playWhenReady: Boolean) {
            // Buffering counts only when the player intends to play. While LOADING it is treated
            // as initial buffering, so no stall is reported, but a retry can still be scheduled.
            if (playWhenReady) {
                if (playbackState != PlaybackState.LOADING) {
                    playbackState = PlaybackState.STALLED
                    val stallEvent = StallEvent()
                    playerEventListeners.forEach { eventListener ->
                        eventListener.onStalled(stallEvent)
                    }
                }

                if (!retryStrategy.retryState.hasScheduleRetry) {
                    retryStrategy.retryIfRequired(retryPolicy)
                }
            }
        }

        override fun onError(error: PlaybackError) {
            // A pending retry absorbs the error entirely. If retryIfRequired returns true, the
            // error is handled by a retry, and only otherwise does the state become ERROR and
            // listeners hear about it.
            if (retryStrategy.retryState.hasScheduleRetry) {
                return
            }

            if (retryStrategy.retryIfRequired(retryPolicy, error)) {
                return
            }

            playbackState = PlaybackState.ERROR
            playerEventListeners.forEach {
                it.onError(error)
            }
        }

        override fun onAlternativeViewCreated(view: ViewGroup) {
            // If the new view is not an AbstractPlayerView, addons receive a null overlay
            // container.
            val newPlayerView = view as? AbstractPlayerView
            val newPlayerContext =
                playerContext.copy(playerView = view, overlayViewContainer = newPlayerView?.overlayViewContainer)
            playerAddons.forEach {
                it.prepareAfterPlayerViewCreated(newPlayerContext)
            }
        }

        override fun onAlternativeViewDestroyed() {
            // Addons are pointed back at the main player view.
            playerAddons.forEach {
                it.prepareAfterPlayerViewCreated(playerContext)
            }
        }

        override fun onTimedMetadataEventReceived(event: Scte35Event) {
            playerEventListeners.forEach {
                it.onScte35EventReceived(event)
            }
        }

        override fun onTimedMetadataEventStarted(event: Scte35Event) {
            playerEventListeners.forEach {
                it.onScte35EventStarted(event)
            }
        }

        override fun onSeekBegin() {
            // The collector is told about the seek before listeners are notified.
            mediaStatCollector?.handleSeek()
            val seekBeginEvent = SeekBeginEvent()
            playerEventListeners.forEach { eventListener ->
                eventListener.onSeekBegin(seekBeginEvent)
            }
        }

        override fun onSeekEnd() {
            val seekEndEvent = SeekEndEvent()
            playerEventListeners.forEach { eventListener ->
                eventListener.onSeekEnd(seekEndEvent)
            }
        }

        override fun onTimelineUpdated() {
            // The stat calls below do nothing until the first loadMedia has created a collector.
            mediaStatCollector?.handleTimelineChange()
            playerAddons.forEach { it.onTimelineUpdated() }
        }

        override fun onLoadSegment(segmentInfo: MediaSegmentInfo) {
            mediaStatCollector?.handleSegmentLoad()
        }

        override fun onSegmentLoaded(segmentInfo: MediaSegmentInfo) {
            mediaStatCollector?.handleSegmentLoaded(segmentInfo)
        }

        override fun onDroppedVideoFrames(droppedFrames: Int) {
            mediaStatCollector?.handleFramedrops(droppedFrames)
        }

        override fun onAdEvent(adEvent: AdEvent) {
            playerEventListeners.forEach { eventListener ->
                eventListener.onAdEvent(adEvent)
            }
        }
    }

    private val transferStatusListener = object : TransferStatusListener {
        override fun transferStatusUpdate(transfer: FileTransfer, status: TransferStatus) {
            when {
                // An unfinished transfer without an error counts as started. Anything completed or
                // carrying an error counts as stopped; for example, completed=false with an error
                // set takes the else branch.
                !status.completed and (status.error == null) -> {
                    playerEventListeners.forEach { eventListener ->
                        eventListener.onFileTransferStarted(transfer)
                    }
                }

                else -> {
                    playerEventListeners.forEach { eventListener ->
                        eventListener.onFileTransferStopped(transfer)
                    }

                    // The strategy records the stopped transfer before it decides whether to
                    // retry.
                    retryStrategy.onFileTransferStopped(transfer)

                    if (!retryStrategy.retryState.hasScheduleRetry) {
                        retryStrategy.retryIfRequired(retryPolicy)
                    }
                }
            }
        }
    }

    interface AddonListener {
        /**
         * The default body lets implementers ignore the callback.
         */
        fun onAddonAdded(addon: PlayerAddon) {}
    }


}
