/*
 * A callback interface for player events. Every method has an empty default body, so an
 * implementer overrides only the events it needs. Events cover pause, play, load, errors, retry
 * messages, seeks, stops, stalls, file transfers, ads and SCTE-35 cues.
 */
package com.dalvivel.vosplayer

import com.dalvivel.vosplayer.event.AdEvent
import com.dalvivel.vosplayer.event.LoadEvent
import com.dalvivel.vosplayer.event.PauseEvent
import com.dalvivel.vosplayer.event.PlayingEvent
import com.dalvivel.vosplayer.event.SeekBeginEvent
import com.dalvivel.vosplayer.event.SeekEndEvent
import com.dalvivel.vosplayer.event.StallEvent
import com.dalvivel.vosplayer.event.StopEvent
import com.dalvivel.vosplayer.net.FileTransfer
import com.dalvivel.vosplayer.scte35.Scte35Event

public interface PlayerEventListener {
    public fun onPaused(event: PauseEvent) {}
    public fun onPlaying(event: PlayingEvent) {}
    public fun onLoad(event: LoadEvent) {}
    public fun onError(error: PlaybackError) {}
    /**
     * Receives a plain message string rather than an event object.
     */
    public fun onPlaybackRetryMessage(message: String) {}
    public fun onSeekBegin(event: SeekBeginEvent) {}
    public fun onSeekEnd(event: SeekEndEvent) {}
    public fun onStopped(event: StopEvent) {}
    public fun onStalled(event: StallEvent) {}
    /**
     * The start and stop callbacks both receive a FileTransfer.
     */
    public fun onFileTransferStarted(transfer: FileTransfer) {}
    public fun onFileTransferStopped(transfer: FileTransfer) {}
    public fun onAdEvent(event: AdEvent) {}
    /**
     * SCTE-35 cues have two separate callbacks, one named for receipt and one for start, and both
     * take a Scte35Event.
     */
    public fun onScte35EventReceived(event: Scte35Event) {}
    public fun onScte35EventStarted(event: Scte35Event) {}
}
