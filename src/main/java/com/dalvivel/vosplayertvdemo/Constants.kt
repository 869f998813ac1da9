/*
 * Holds the shared preferences name, the extra keys and the built-in list of demo assets.
 */
package com.dalvivel.vosplayertvdemo

object Constants {
    /**
     * SettingsFragment passes this name to ProfileService, so the stored environment profile is
     * read from this preferences store.
     */
    const val PREFS_NAME = "VosPlayerTvDemo"
    /**
     * Key names for passing a single asset and a list of assets.
     */
    val INTENT_EXTRA_ASSET_ITEM = "assetItem"
    val INTENT_EXTRA_ASSET_ITEM_LIST = "assetItemList"
    /**
     * Ten built-in assets, each with exactly one manifest URL; the two chunked CMAF entries pass
     * true as the third argument to mark them low latency, and none sets DRM or CSAB settings.
     */
    val DEFAULT_ASSETS = arrayListOf(
        AssetItem("Big Buck Bunny (Graphics overlay)",
            listOf("https://cdn.example/vod/big-buck-bunny/manifest_graphics.mpd")),
        AssetItem("iNews with breaking news (Graphics overlay)",
            listOf("https://cdn.example/vod/inews-with-breaking-news/manifest.mpd")),
        AssetItem("iNews with next episode (Graphics overlay)",
            listOf("https://cdn.example/vod/inews-with-next-episode/manifest.mpd")),
        AssetItem("Schrodinger's Cat (TTML)",
            listOf("https://cdn.example/vod/schrodinger/stream.mpd")),
        AssetItem("ESPN (Segmented TTML)",
            listOf("https://cdn.example/vod/espn/manifest-ttml.mpd")),
        AssetItem("DASH-IF Low Latency Test Stream (Chunked CMAF)",
            listOf("https://vm2.dashif.org/livesim-chunked/chunkdur_1/ato_7/testpic4_8s/Manifest300.mpd"), true),
        AssetItem("VOS Low Latency Test Stream (Chunked CMAF)",
            listOf("http://203.0.113.10/Content/DASH/Live/channel(xos)/manifest.mpd"), true),
        AssetItem("FFmpeg Test Video (VSP)",
            listOf("https://test-server.example:2015/static/manifest.mpd")),
        AssetItem("Axinom Test Asset - Tears of Steel (4K)",
            listOf("https://media.axprod.net/TestVectors/v7-Clear/Manifest.mpd")),
        AssetItem("DASH-IF Live Stream",
            listOf("https://livesim.dashif.org/livesim/utc_head/testpic_2s/Manifest.mpd")),
    )
}
