package com.dalvivel.vosplayer.event

/**
 * Will be emitted when [VOSPlayer.pause] method is invoked.
 */
class PauseEvent: PlayerEvent()
