/*
 * The callbacks a wrapped player emits: playback state, seeks, segment loads, subtitle and
 * timeline changes, graphic overlays, scrubbing, SCTE-35 timed metadata, alternative views and
 * ads. Listeners are kept in AbstractPlayer's event listener list.
 */
package com.dalvivel.vosplayer.baseplayer

import android.view.ViewGroup
import com.dalvivel.vosplayer.PlaybackError
import com.dalvivel.vosplayer.event.AdEvent
import com.dalvivel.vosplayer.scte35.Scte35Event
import org.json.JSONArray

/**
 * Events from the wrapped player. Every callback has an empty default body.
 */
interface CorePlayerEventListener {
    fun onMediaPresentationResumed() {}
    fun onMediaPresentationPaused() {}
    fun onMediaPresentationBuffering(playWhenReady: Boolean) {}
    fun onMediaPresentationEnded() {}
    fun onError(error: PlaybackError) {}
    fun onSeekBegin() {}
    fun onSeekEnd() {}
    fun onSubtitleTracksUpdated() {}
    fun onTimelineUpdated() {}
    fun onLoadSegment(segmentInfo: MediaSegmentInfo) {}
    fun onSegmentLoaded(segmentInfo: MediaSegmentInfo) {}
    fun onDroppedVideoFrames(droppedFrames: Int) {}
    fun onVideoAspectRatioChanged(aspectRatio: Float) {}
    fun onGraphicOverlayChanged(payload: JSONArray, offsetMs: Int) {}
    fun onNextGraphicOverlayChanged(payload: JSONArray) {}
    fun onTimeBarScrubStart(position: Int) {}
    fun onTimeBarScrubMove(position: Int) {}
    fun onTimeBarScrubStop() {}
    fun onTimedMetadataEventReceived(event: Scte35Event) {}
    fun onTimedMetadataEventStarted(event: Scte35Event) {}
    fun onAlternativeViewCreated(view: ViewGroup) {}
    fun onAlternativeViewDestroyed() {}
    fun onAdEvent(adEvent: AdEvent) {}
}
