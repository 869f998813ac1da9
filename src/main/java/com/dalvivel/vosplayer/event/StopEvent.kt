package com.dalvivel.vosplayer.event

/**
 * Will be triggered when [VosPlayer.stop] is invoked. Will also be invoked from inside any
 * method that initialises the player, such as [VosPlayer.load] or [VosPlayer.preload] to
 * reset the state of the player.
 */
class StopEvent: PlayerEvent()
