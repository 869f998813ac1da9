/*
 * Six states the player reports through its playbackState property.
 */
package com.dalvivel.vosplayer

enum class PlaybackState {
    IDLE, LOADING, PLAYING, STALLED, PAUSED, ERROR
}
