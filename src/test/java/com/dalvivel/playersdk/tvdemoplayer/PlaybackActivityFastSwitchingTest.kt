/*
 * Robolectric tests of PlaybackActivity's key handling, started with a three-channel AssetItemList
 * (a live DASH stream, a DASH VOD and an HLS stream on the harness's local server) and its first
 * channel. start passes both the item and the whole list as JSON extras, settles the harness and
 * takes the VosPlayer from the player fragment. Each test then presses keys by name and reads the
 * channel and switch-time labels, the debug overlay, or the playback options the player applies.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayer.PlaybackOption
import com.dalvivel.vosplayer.PlaybackState
import com.dalvivel.vosplayer.VosPlayer
import com.dalvivel.vosplayer.VosPlayerFragment
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.textLanguage
import com.dalvivel.vosplayertvdemo.AssetItem
import com.dalvivel.vosplayertvdemo.Constants
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 8 (fast channel switching), 9 (debug overlay by the centre key) and 10 (red key), with the channel layout. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlaybackActivityFastSwitchingTest {
    private val app = AppHarness()
    private val media = app.server.baseUrl + "/media"
    private val channels = AssetItemList(mutableListOf(AssetItem("Live", listOf("$media/dash/live.mpd"), true),
        AssetItem("DASH", listOf("$media/dash/manifest.mpd")), AssetItem("HLS", listOf("$media/hls/index.m3u8"))))
    private lateinit var activity: PlaybackActivity
    private lateinit var player: VosPlayer

    @Before
    fun start() {
        app.launch(Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra(Constants.INTENT_EXTRA_ASSET_ITEM, Gson().toJson(channels.assets[0]))
            .putExtra(Constants.INTENT_EXTRA_ASSET_ITEM_LIST, Gson().toJson(channels)))
        app.settle()
        activity = app.activity as PlaybackActivity
        player = (activity.supportFragmentManager.findFragmentById(R.id.harmonic_player_fragment) as VosPlayerFragment).player
    }

    @After
    fun close() = app.close()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun keysSwitchChannelsBothWaysWrappingAndBackFinishes() {
        assertEquals("Channel 1", text(R.id.channelTextView))
        // Waits until the first channel shows its switch time in milliseconds, so each later "-
        // ms" comes from a new switch.
        app.waitUntil { text(R.id.switchTimeTextView).matches(Regex("\\d+ ms")) }
        // Starting on channel 1, DOWN, RIGHT and X step forward (X wraps 3 to 1), while UP, LEFT
        // and Z step back (UP and the last Z wrap 1 to 3); the key name is the assertion message.
        val expected = listOf("DPAD_DOWN" to 2, "DPAD_RIGHT" to 3, "X" to 1, "DPAD_UP" to 3, "DPAD_LEFT" to 2, "Z" to 1, "Z" to 3)
        for ((key, channel) in expected) {
            app.pressKey(key)
            assertEquals(key, "Channel $channel", text(R.id.channelTextView))
            // Each switch resets the switch time to "- ms" until the new channel measures one.
            assertEquals("- ms", text(R.id.switchTimeTextView))
        }
        app.waitUntil { text(R.id.switchTimeTextView).matches(Regex("\\d+ ms")) }
        // The last media request is HLS, so the final channel 3 is the one that loads after the
        // fast presses.
        assertTrue(app.server.requestLog.last { "GET /media/" in it }.startsWith("GET /media/hls/"))

        app.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun centreKeyTogglesTheDebugOverlay() {
        val overlay = activity.findViewById<TextView>(com.dalvivel.vosplayer.R.id.debugOverlayTextView)
        // The overlay starts hidden; the second centre press hides it by making its parent view
        // INVISIBLE.
        assertTrue(!overlay.isShown)
        app.pressKey("DPAD_CENTER")
        assertTrue(overlay.isShown)
        // Channel 1 is live: the overlay shows its latency once it plays, and the segments loaded.
        app.waitUntil { overlay.text.contains(Regex("^Last video segment loaded: seg-0-\\d+.m4s\n(.*\n)+Live latency: .*\n.*Live offset: ")) }
        app.pressKey("DPAD_CENTER")
        assertEquals(View.INVISIBLE, (overlay.parent as View).visibility)
    }

    @Test
    fun redKeyReappliesThePlaybackOption() {
        // Channel 2 has subtitles; without a preferred language no text plays, the red key brings it back.
        app.pressKey("DPAD_DOWN")
        val applied = ArrayList<PlaybackOption>()
        player.addAddon(object : PlayerAddon {
            override fun updateAfterPlaybackOptionChanged(playbackOption: PlaybackOption) { applied.add(playbackOption) }
        })
        // A fresh PlaybackOption has no preferred subtitle language, so no text track plays; the
        // addon has recorded every option applied since it was added.
        player.playbackOption = PlaybackOption()
        app.waitUntil { player.playbackState == PlaybackState.PLAYING }
        assertEquals(null, textLanguage(player))
        app.pressKey("PROG_RED")
        // Two options were applied: the one set above with no language, then the red key's with
        // zho-Hant, which the player keeps.
        assertEquals(listOf(null, "zho-Hant"), applied.map { it.preferredSubtitleLanguage })
        assertEquals("zho-Hant", player.playbackOption.preferredSubtitleLanguage)
        // The player reports the text track's language as zh-hant.
        app.waitUntil(what = "Traditional Chinese text") { textLanguage(player) == "zh-hant" }
    }
}
