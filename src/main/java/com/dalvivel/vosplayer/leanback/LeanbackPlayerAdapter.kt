/*
 * Connects a VosPlayer to Leanback's PlayerAdapter so that a transport control glue can drive
 * playback and read progress. Play, pause and seekTo go straight to the player. A listener added
 * on attach and removed on detach turns player events into callback notifications. While progress
 * updating is enabled, the adapter reposts itself on a handler and pushes duration, position and
 * buffered position to the callback on each tick. Positions are offset by the start of the DVR
 * window, so the callback sees times relative to that window.
 */
package com.dalvivel.vosplayer.leanback

import android.os.Handler
import androidx.leanback.media.PlaybackGlueHost
import androidx.leanback.media.PlayerAdapter
import com.dalvivel.vosplayer.PlaybackError
import com.dalvivel.vosplayer.PlaybackState
import com.dalvivel.vosplayer.PlayerEventListener
import com.dalvivel.vosplayer.VosPlayer
import com.dalvivel.vosplayer.event.LoadEvent
import com.dalvivel.vosplayer.event.PauseEvent
import com.dalvivel.vosplayer.event.PlayingEvent
import com.dalvivel.vosplayer.event.SeekEndEvent
import com.dalvivel.vosplayer.event.StallEvent
import com.dalvivel.vosplayer.event.StopEvent
import com.dalvivel.vosplayer.timeline.MediaTime

class LeanbackPlayerAdapter(val vosPlayer: VosPlayer) : PlayerAdapter(), Runnable {
    /**
     * Delay in milliseconds between progress ticks; 16 gives roughly 60 ticks per second.
     */
    private val UPDATE_DELAY: Long = 16
    private val handler: Handler
    private val playerEventListener: PlayerEventListener

    override fun setProgressUpdatingEnabled(enabled: Boolean) {
        println("setProgressUpdatingEnabled $enabled")
        // Removing any pending tick first means enabling twice cannot start two update loops at
        // once.
        handler.removeCallbacks(this)
        if (!enabled) {
            return
        }
        handler.post(this)
    }

    override fun run() {
        callback.onDurationChanged(this)
        callback.onCurrentPositionChanged(this)
        callback.onBufferedPositionChanged(this)

        // Reposting itself keeps the loop running until setProgressUpdatingEnabled(false) removes
        // the pending callback.
        handler.postDelayed(this, UPDATE_DELAY)
    }

    override fun pause() {
        vosPlayer.pause()
    }

    override fun play() {
        vosPlayer.play()
    }

    fun notifyPlaybackStateChanged() {
        this.callback.onPlayStateChanged(this)
    }

    fun notifyPlaybackEnd() {
        this.callback.onPlayStateChanged(this)
        this.callback.onPlayCompleted(this)
    }

    fun notifyPositionChanged() {
        this.callback.onCurrentPositionChanged(this)
    }

    override fun isPlaying(): Boolean {
        val playbackState = vosPlayer.playbackState
        // LOADING and STALLED count as playing, so a load or a stall does not report the player as
        // paused.
        return playbackState == PlaybackState.PLAYING ||
                playbackState == PlaybackState.LOADING ||
                playbackState == PlaybackState.STALLED
    }

    override fun getDuration(): Long {
        return vosPlayer.mediaDurationMs
    }

    /**
     * The position within the DVR window, the time base of getDuration and seekTo. Before a
     * playhead exists the position reads 0.
     */
    override fun getCurrentPosition(): Long {
        val playhead = vosPlayer.playhead ?: return 0
        // With a window starting at 60000 ms and the playhead at 75000 ms, the position reads
        // 15000.
        return playhead.mediaPresentationTimeMs - windowStartMs()
    }

    /**
     * Without a DVR window the offset is 0, so positions are raw media presentation times.
     */
    private fun windowStartMs(): Long = vosPlayer.dvrWindow?.startingMediaTimeMs ?: 0

    override fun onAttachedToHost(host: PlaybackGlueHost?) {
        vosPlayer.addPlayerEventListener(playerEventListener)
    }

    override fun onDetachedFromHost() {
        vosPlayer.removePlayerEventListener(playerEventListener)
    }

    override fun seekTo(positionInMs: Long) {
        // This is the inverse of getCurrentPosition: with a window start of 60000, seekTo(15000)
        // seeks to media time 75000.
        vosPlayer.seekTo(MediaTime.fromMediaPresentationTime(positionInMs + windowStartMs()))
    }

    init {
        handler = Handler()
        // State events all share notifyPlaybackStateChanged, a seek end only refreshes the
        // position, and a stop is reported as completion.
        playerEventListener = object: PlayerEventListener {
            override fun onLoad(event: LoadEvent) {
                notifyPlaybackStateChanged()
            }

            override fun onError(error: PlaybackError) {
                notifyPlaybackStateChanged()
            }

            override fun onPaused(event: PauseEvent) {
                notifyPlaybackStateChanged()
            }

            override fun onPlaying(event: PlayingEvent) {
                notifyPlaybackStateChanged()
            }

            override fun onStalled(event: StallEvent) {
                notifyPlaybackStateChanged()
            }

            override fun onSeekEnd(event: SeekEndEvent) {
                notifyPositionChanged()
            }

            override fun onStopped(event: StopEvent) {
                notifyPlaybackEnd()
            }
        }

    }
}
