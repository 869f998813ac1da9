/*
 * Describes one playable asset: a name, its manifest URLs, a low-latency flag and optional DRM and
 * CSAB settings.
 */
package com.dalvivel.vosplayertvdemo

import com.dalvivel.vosplayer.DrmInfo
import com.dalvivel.vosplayer.addon.csab.CsabConfig

data class AssetItem(val name: String, val urls: List<String> = mutableListOf(), val isLowLatency: Boolean = false,
                     val drmInfo: DrmInfo? = null, val csabConfig: CsabConfig? = null)
