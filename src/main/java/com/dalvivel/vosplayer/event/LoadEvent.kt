package com.dalvivel.vosplayer.event

import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackOption

/**
 * Will be emitted when the [VosPlayer.load] method is invoked.
 */
class LoadEvent(
    val mediaInfo: MediaInfo,
    val playbackOption: PlaybackOption?
) : PlayerEvent() {
}
