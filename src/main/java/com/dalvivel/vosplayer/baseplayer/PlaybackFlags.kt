/*
 * Holds mutable playback state flags, all false by default, which callers set in place.
 */
package com.dalvivel.vosplayer.baseplayer

data class PlaybackFlags(
    var preloading: Boolean = false,
    var started: Boolean = false,
    var joined: Boolean = false,
    var paused: Boolean = false,
    var seeking: Boolean = false,
    var buffering: Boolean = false,
    var adInitiated: Boolean = false
) {
    /**
     * Sets every flag back to false so the same instance can be reused.
     */
    fun reset() {
        preloading = false
        started = false
        joined = false
        paused = false
        seeking = false
        buffering = false
        adInitiated = false
    }
}
