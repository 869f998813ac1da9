/*
 * The base of the players that a player view wraps. It keeps one shared listener list; every
 * playback, seeking, track, live-latency and audio member is left to subclasses. getEventListeners
 * returns that list itself rather than a copy, so firing a CorePlayerEventListener callback means
 * iterating it.
 */
package com.dalvivel.vosplayer.baseplayer;

import com.dalvivel.vosplayer.DvrWindowInfo;
import com.dalvivel.vosplayer.MediaInfo;
import com.dalvivel.vosplayer.PlayheadInfo;
import com.dalvivel.vosplayer.PresentationLatencyInfo;
import com.dalvivel.vosplayer.ThumbnailTileInfo;
import com.dalvivel.vosplayer.scte35.Scte35Event;
import com.dalvivel.vosplayer.timeline.MediaTime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.coroutines.Continuation;

/**
 * The player wrapped by a player view. Written in Java so that subclasses override the getX()
 * methods while Kotlin callers read them as properties.
 */
public abstract class AbstractPlayer {

    /**
     * Copy-on-write, so a listener can be added while another thread iterates the list; duplicates
     * are kept, so a listener added twice hears each event twice.
     */
    private final CopyOnWriteArrayList<CorePlayerEventListener> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * The live list: removing from it stops delivery to that listener.
     */
    public CopyOnWriteArrayList<CorePlayerEventListener> getEventListeners() {
        return eventListeners;
    }

    public void addEventListener(CorePlayerEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Called by the player view right after it builds the player.
     */
    public void init() {
    }

    public abstract void load(MediaInfo mediaInfo);

    public abstract void play();

    public abstract void pause();

    public abstract void stop();

    /**
     * Delegates with showController false, so subclasses implement only the two-argument form.
     */
    public void seekTo(MediaTime time) {
        seekTo(time, false);
    }

    public abstract void seekTo(MediaTime time, boolean showController);

    public abstract void seekToWindowPosition(long positionMs);

    /**
     * A Kotlin suspend function returning the position in ms.
     */
    public abstract Object getCurrentPositionInMS(Continuation<? super Long> continuation);

    public abstract String getSourceUri();

    public abstract ThumbnailTileInfo getThumbnailTileInfo();

    public abstract PlayheadInfo getPlayhead();

    public abstract DvrWindowInfo getDvrWindow();

    public abstract long getMediaDurationMs();

    public abstract long getDuration();

    public abstract double getBitrate();

    public abstract double getThroughput();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Long getBufferAheadMs();

    public abstract long getLiveLatencyInMS();

    public abstract boolean isLiveStream();

    public abstract boolean isPaused();

    public abstract boolean isEnded();

    public abstract double getPlaybackRate();

    public abstract void setPreferredSubtitleLanguage(String language);

    public abstract LanguageTrackController getSubtitleTrackController();

    public abstract void clearGraphicOverlay();

    public abstract void monitorGraphicOverlayChange();

    public abstract List<Scte35Event> getScte35EventsInCurrentPeriod();

    public abstract List<Scte35Event> getAllScte35Events();

    public abstract PresentationLatencyInfo getPresentationLatencyInfo();

    /**
     * Boxed, so that null clears the override.
     */
    public abstract void setTargetLiveLatencyOverride(Long offsetMs);

    /**
     * -1 when no override is set.
     */
    public abstract Long getTargetLiveLatencyOverride();

    public abstract long getManifestTargetLiveLatency();

    public abstract long getMinimumLiveLatency();

    public abstract long getMaximumLiveLatency();

    public abstract void setVideoRendererEnabled(boolean enabled);

    public abstract void setAudioVolume(float volume);

    public abstract float getAudioVolume();

    public abstract void setRepeatMode(int repeatMode);
}
