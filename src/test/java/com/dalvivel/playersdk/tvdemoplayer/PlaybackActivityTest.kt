/*
 * Robolectric tests of PlaybackActivity playing AssetItems from its intent extra, against DASH and
 * HLS media on the harness's local server. play launches the activity as the browse screen would
 * and returns the fragment's VosPlayer, and later items go through loadAsset on the same activity.
 * The checks read the server's request log, the player's addons and VosPlayerImpl's playback
 * context, where a startup time means the load reached PLAYING.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.content.Intent
import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayer.VosPlayer
import com.dalvivel.vosplayer.VosPlayerFragment
import com.dalvivel.vosplayer.VosPlayerImpl
import com.dalvivel.vosplayer.addon.csab.CsabConfig
import com.dalvivel.vosplayer.addon.csab.GooglePalAddon
import com.dalvivel.vosplayertvdemo.AssetItem
import com.dalvivel.vosplayertvdemo.Constants
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** Job 2 (play an asset) and job 11 (PAL), through PlaybackActivity started by its intent. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlaybackActivityTest {
    private val app = AppHarness()
    private val media = app.server.baseUrl + "/media"

    @After
    fun close() = app.close()

    /** Starts the activity for item, as the browse screen does, and returns its player. */
    private fun play(item: AssetItem): VosPlayer {
        app.launch(Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra(Constants.INTENT_EXTRA_ASSET_ITEM, Gson().toJson(item)))
        return ((app.activity as PlaybackActivity).supportFragmentManager
            .findFragmentById(R.id.harmonic_player_fragment) as VosPlayerFragment).player
    }

    /** The current load reached PLAYING: its statistics have a startup time. */
    private fun started(player: VosPlayer) = (player as VosPlayerImpl).playbackContext?.mediaStatCollector?.getStartupTimeMs() != null

    /**
     * Log lines read "GET <path> -> <status>"; matching a prefix also takes query strings and
     * longer paths.
     */
    private fun requested(path: String) = app.server.requestLog.filter { it.startsWith("GET $path") }

    @Test
    fun dashAndHlsAssetsPlayTheirUrlsUnchanged() {
        val player = play(AssetItem("DASH", listOf("$media/dash/manifest.mpd")))
        app.waitUntil { started(player) }
        // The manifest was requested once, without a query, and answered 200; an item without a
        // PAL config gets no GooglePalAddon.
        assertEquals(listOf("GET /media/dash/manifest.mpd -> 200"), requested("/media/dash/manifest.mpd"))
        assertTrue(requested("/media/dash/seg-0-").isNotEmpty())
        assertTrue(player.addons.none { it is GooglePalAddon })

        (app.activity as PlaybackActivity).loadAsset(AssetItem("HLS", listOf("$media/hls/index.m3u8")))
        // Same player, second item: waits until the media title is HLS and that load has started.
        app.waitUntil { (player as VosPlayerImpl).playbackContext!!.mediaInfo!!.title == "HLS" && started(player) }
        assertTrue(requested("/media/hls/seg0.ts").isNotEmpty())
    }

    @Test
    fun aFailingUrlIsRetriedWithTheNextOneAndAnItemWithoutUrlsShowsAToast() {
        val player = play(AssetItem("Two URLs", listOf("$media/dash/missing.mpd", "$media/dash/manifest.mpd")))
        app.waitUntil { started(player) }
        // The context lists the working URL first and the failed one after it, the reverse of the
        // item's order.
        assertEquals(listOf("$media/dash/manifest.mpd", "$media/dash/missing.mpd"), (player as VosPlayerImpl).playbackContext!!.mediaInfo!!.urls.toList())
        // The first request of the test was the missing manifest, and the good manifest was then
        // fetched exactly once.
        assertEquals("GET /media/dash/missing.mpd -> 404", app.server.requestLog.first())
        assertEquals("GET /media/dash/manifest.mpd -> 200", requested("/media/dash/manifest.mpd").single())

        (app.activity as PlaybackActivity).loadAsset(AssetItem("No URL"))
        app.settle()
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "))
    }

    @Test
    fun palAssetRequestsCarryTheNonce() {
        // A CsabConfig with palEnabled true makes the activity add a GooglePalAddon.
        val pal = CsabConfig(JSONObject().put("palEnabled", true))
        val player = play(AssetItem("PAL", listOf("$media/dash/manifest.mpd"), csabConfig = pal))
        app.waitUntil { started(player) }
        assertTrue(player.addons.any { it is GooglePalAddon })
        val request = requested("/media/dash/manifest.mpd").single()
        // The manifest request carries a paln query value of at least 16 word characters or
        // hyphens; the request line is the failure message.
        assertTrue(request, Regex("GET /media/dash/manifest.mpd\\?paln=[\\w-]{16,} -> 200").matches(request))
    }
}
