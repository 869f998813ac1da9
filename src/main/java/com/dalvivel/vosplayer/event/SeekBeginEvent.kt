package com.dalvivel.vosplayer.event

/**
 * Will be emitted when the seek operation actually begins.
 */
class SeekBeginEvent: PlayerEvent()
