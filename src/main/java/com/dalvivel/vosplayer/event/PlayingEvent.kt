package com.dalvivel.vosplayer.event

import com.dalvivel.vosplayer.PlaybackState

/**
 * Will be emitted when the player starts playing.
 */
class PlayingEvent(val previousPlaybackState: PlaybackState) : PlayerEvent()
