/*
 * Builds the analytics metadata map from media info, optional content options and every addon's
 * metadata.
 */
package com.dalvivel.vosplayer.analytics.metadata

import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackOption
import com.dalvivel.vosplayer.VosPlayer

// This class provide some essential metadata for analytics.
class DefaultMetadataProvider(val vosPlayer: VosPlayer) : MetadataProvider {
    private val ENABLE = "enable"
    private val DISABLE = "disable"

    override fun provideMetadata(mediaInfo: MediaInfo, playbackOption: PlaybackOption?): Map<String, String> {
        val contentOptions = playbackOption?.analyticsOptions?.contentOptions
        val map = HashMap<String, String>()
        // A content-option title overrides the media title.
        map.put("name", contentOptions?.title ?: mediaInfo.title)
        // originalUrls is not rewritten by the proxy addon.
        map.put("url", mediaInfo.originalUrls.get(0))
        map.put("drm", if (mediaInfo.drmInfo != null) ENABLE else DISABLE)
        map.put("lowLatency", if (mediaInfo.isLowLatency) ENABLE else DISABLE)
        // Later addons overwrite earlier or base keys.
        for (addon in vosPlayer.addons) {
            val pairs = addon.getMetadata()
            for (key in pairs.keys) {
                map.put(key, pairs.getValue(key))
            }
        }
        // Written last, so no addon can override it.
        map.put("vosplayersdk_version", VosPlayer.SDK_VERSION)
        return map
    }
}
