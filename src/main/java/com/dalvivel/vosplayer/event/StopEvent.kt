package com.dalvivel.vosplayer.event

/**
 * Will be triggered when [VOSPlayer.stop] is invoked. Will also be invoked from inside any
 * method that initialises the player, such as [VOSPlayer.load] or [VOSPlayer.preload] to
 * reset the state of the player.
 */
class StopEvent: PlayerEvent()
