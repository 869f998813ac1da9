package com.dalvivel.vosplayer

import android.view.ViewGroup
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.baseplayer.AbstractPlayerView
import com.dalvivel.vosplayer.scte35.Scte35Event
import com.dalvivel.vosplayer.timeline.MediaTime
import com.dalvivel.vosplayer.utils.DomainLog
import java.util.ArrayList

/**
 * VOS player interface, provides access to playback controls and other functions.
 */
interface VosPlayer {

    companion object {
        /**
         * A const val is inlined into calling code, so callers see the value they were compiled
         * against.
         */
        public const val SDK_VERSION: String = "0.1.0.0-eng.1977"
    }

    /**
     * Per the names, one covers only the current period and the other covers all periods.
     */
    val scte35EventsInCurrentPeriod: List<Scte35Event>
    val allScte35Events: List<Scte35Event>

    /**
     * User-provided playback options.
     */
    var playbackOption: PlaybackOption

    /**
     * The view containing the rendered media used by player.
     */
    val playerView: AbstractPlayerView

    /**
     * Returns the current playhead position.
     */
    val playhead: PlayheadInfo?

    /**
     * Current bitrate of playback.
     */
    val bitrate: Double

    /**
     * Collection of player add-on objects.
     */
    val addons: ArrayList<PlayerAddon>


    /**
     * The duration of the item to be played.
     */
    val mediaDurationMs: Long

    val dvrWindow: DvrWindowInfo?
    val playbackState: PlaybackState

    /**
     * Estimation of the network throughput.
     */
    val throughput: Double

    /**
     * Return the buffered window.
     */
    val bufferAhead: Long?

    /**
     * The height of the rendered video.
     */
    val height: Int

    /**
     * The width of the rendered video.
     */
    val width: Int

    /**
     * Not stored; every read goes through playerView, so it follows whatever view that returns.
     */
    val overlayViewContainer: ViewGroup
        get() = playerView.overlayViewContainer

    /**
     * Start playback.
     */
    fun play()

    /**
     * Pause playback.
     */
    fun pause()

    /**
     * Stop playback.
     */
    fun stop()

    /**
     * Seek to given position.
     */
    fun seekTo(time: MediaTime)

    /**
     * Load the provided MediaInfo object.
     */
    fun load(mediaInfo: MediaInfo, playbackOption: PlaybackOption? = null)

    /**
     * Register a listener for player events, see [PlayerEventListener] for available callbacks.
     */
    fun addPlayerEventListener(listener: PlayerEventListener)

    /**
     * Unregister a listener for player events, see [PlayerEventListener] for available callbacks.
     */
    fun removePlayerEventListener(listener: PlayerEventListener)

    /**
     * Add an add-on object to the player, see [PlayerAddon] class for available callbacks.
     */
    fun addAddon(addon: PlayerAddon)

    /**
     * Adds a listener that receives SDK logs.
     *
     * This is a helper wrapper on DomainLog, providing convenience
     * to consumers looking to prevent dependency management overhead.
     */
    fun addDomainLogListener(callback: (String, Throwable?) -> Unit) {
        // Registers on DomainLog itself rather than on this player, so the callback receives logs
        // no matter which player instance produced them.
        DomainLog.addListener(callback)
    }

    /**
     * Clears the DomainLog listener. This is a helper wrapper
     * on DomainLog, providing convenience to consumers looking
     * to prevent dependency management overhead.
     */
    fun clearDomainLogListener() {
        // Clears whatever DomainLog holds, including listeners added through any other player or
        // directly on DomainLog.
        DomainLog.clearListener()
    }
}
