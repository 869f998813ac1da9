package com.dalvivel.vosplayer.analytics.metadata

import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackOption

/**
 * Supplies analytics metadata as a string map for a media item and optional playback options.
 */
interface MetadataProvider {
    fun provideMetadata(mediaInfo: MediaInfo, playbackOption: PlaybackOption?): Map<String, String>
}
