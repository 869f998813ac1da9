package com.dalvivel.vosplayer.event

import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackOption

/**
 * Will be emitted when the [VOSPlayer.load] method is invoked.
 */
class LoadEvent(
    val mediaInfo: MediaInfo,
    val playbackOption: PlaybackOption?
) : PlayerEvent() {
}
