package com.dalvivel.vosplayer.timeline

import java.util.Date

/**
 * A point on the playback timeline, given either as wall clock time or as media presentation time.
 */
interface MediaTime {
  companion object {
    /**
     * Creates a [MediaTime] from a wall clock time.
     */
    fun fromUtcTime(date: Date): MediaTime {
      return WallClockTime(date)
    }

    /**
     * Creates a [MediaTime] from a media presentation time in milliseconds.
     */
    fun fromMediaPresentationTime(mediaPresentationTimeMs: Long): MediaTime {
      return MediaPresentationTime(mediaPresentationTimeMs)
    }
  }
}
