package com.dalvivel.vosplayer.event

/**
 * Will be emitted when the media is stalling (i.e. an anomaly of playback). This could be
 * when the media buffer is insufficient to support playback.
 */
class StallEvent: PlayerEvent()
