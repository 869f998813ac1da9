package com.dalvivel.vosplayer.event

/**
 * Will be emitted when [VosPlayer.pause] method is invoked.
 */
class PauseEvent: PlayerEvent()
