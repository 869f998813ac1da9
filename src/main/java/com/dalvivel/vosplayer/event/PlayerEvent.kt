package com.dalvivel.vosplayer.event

/**
 * Abstract class representing any events from the Player.
 */
abstract class PlayerEvent(val time: Long = System.currentTimeMillis())
