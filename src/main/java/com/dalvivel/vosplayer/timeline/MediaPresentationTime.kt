/*
 * MediaTime variant holding a media presentation time in milliseconds.
 */
package com.dalvivel.vosplayer.timeline

internal data class MediaPresentationTime(val timeMs: Long) : MediaTime
