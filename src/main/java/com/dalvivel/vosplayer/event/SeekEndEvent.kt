package com.dalvivel.vosplayer.event

/**
 * Will be emitted when the seek operation ends.
 */
class SeekEndEvent: PlayerEvent()
