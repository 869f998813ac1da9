/*
 * Holds a playback failure: error code, message and optional untyped cause.
 */
package com.dalvivel.vosplayer

data class PlaybackError(val code: ErrorCode, val message: String, val cause: Any? = null)
