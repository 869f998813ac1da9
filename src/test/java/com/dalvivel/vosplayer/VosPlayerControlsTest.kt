/*
 * Drives the player's on-screen controls inside a PlayerHost activity that AppHarness launches
 * against its local media server. One set of tests works through the leanback PlaybackControlsRow:
 * click finds the row's view for an action, performs a click on it, and lets the harness settle.
 * The other test presses the buttons in MyExoPlayerView's own controller and checks the dialogs,
 * fullscreen and time bar. Tests wait with app.waitUntil on the event strings that hostPlayer
 * records, and on player state. The harness is closed after each test.
 */
package com.dalvivel.vosplayer

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayer.addon.debug.DebugOverlayAddon
import com.dalvivel.vosplayer.baseplayer.CorePlayerEventListener
import com.dalvivel.vosplayer.baseplayer.exoplayer.MyExoPlayer
import com.dalvivel.vosplayer.baseplayer.exoplayer.MyExoPlayerView
import com.google.android.exoplayer2.ui.DefaultTimeBar
import org.robolectric.shadows.ShadowDialog
import com.dalvivel.vosplayer.leanback.synclive.SyncLivePlaybackAction
import com.dalvivel.vosplayer.leanback.synclive.SyncLivePlaybackFragment
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.File
import java.time.Instant

/** Jobs 12 (leanback transport controls, with the debug add-on's action of job 9) and 13 (MyExoPlayerView's own controls). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class VosPlayerControlsTest {
    private val app = AppHarness()
    /**
     * All media URLs point at the harness's local server.
     */
    private val media = app.server.baseUrl + "/media"

    @After
    fun close() = app.close()

    private fun load(player: VosPlayer, url: String) = player.load(MediaInfo.Builder().title("T").urls(url).build())

    /**
     * These are getters, so they are evaluated again on each use. After app.recreate they find the
     * new activity's fragment and row.
     */
    private val fragment get() = (app.activity as PlayerHost).fragment
    /**
     * The controls row is taken to sit at index 0 of the fragment's adapter.
     */
    private val row get() = fragment.adapter.get(0) as PlaybackControlsRow

    /** Clicks the control that shows action in the primary or the secondary bar of the leanback row. */
    private fun click(action: Action) {
        // An action found in the primary adapter is looked up in the controls dock; otherwise it
        // is looked up in the secondary dock.
        val primary = (row.primaryActionsAdapter as ArrayObjectAdapter).indexOf(action)
        val dock = if (primary >= 0) androidx.leanback.R.id.controls_dock else androidx.leanback.R.id.secondary_controls_dock
        val index = if (primary >= 0) primary else (row.secondaryActionsAdapter as ArrayObjectAdapter).indexOf(action)
        // The bar is the dock's first child, and its children are in the same order as the
        // adapter, so the adapter index selects the button.
        val bar = fragment.requireView().findViewById<ViewGroup>(dock).getChildAt(0) as ViewGroup
        // performClick returns true only when the button has a click listener, so the assert fails
        // if the control is not wired.
        assertTrue(bar.getChildAt(index).findViewById<View>(androidx.leanback.R.id.button).performClick())
        // Settling lets the click's effects, such as seeks, state changes and opened steps, land
        // before the test checks them.
        app.settle()
    }

    /**
     * single() makes the lookup fail when the row holds none or more than one action of type T
     * across both bars.
     */
    private inline fun <reified T> action(): T =
        (0 until row.primaryActionsAdapter.size()).map { row.primaryActionsAdapter.get(it) }
            .plus((0 until row.secondaryActionsAdapter.size()).map { row.secondaryActionsAdapter.get(it) }).filterIsInstance<T>().single()

    @Test
    fun leanbackPlayPauseSeeksTenSecondsWithinTheMediaRepeatsAndSelectsSubtitles() {
        val (player, events) = hostPlayer(app)
        // The local VOD over all 30 s of its segments.
        load(player, app.serveManifest("vod.mpd", File("stubs/media/dash/manifest.mpd").readText().replace("PT6S", "PT30S")))
        // Waiting until the playhead passes 500 ms makes the pause land after 500, which the range
        // check below relies on.
        app.waitUntil { (player.playhead?.mediaPresentationTimeMs ?: 0) > 500 }
        click(action<PlaybackControlsRow.PlayPauseAction>())
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        val paused = player.playhead!!.mediaPresentationTimeMs
        // The upper bound keeps paused + 10 000 inside the 30 s media. Because paused is under 10
        // s, the second rewind is clamped to 0.
        assertTrue(paused in 501..3999)
        for ((seek, expected) in listOf(action<PlaybackControlsRow.FastForwardAction>() to paused + 10_000,
                action<PlaybackControlsRow.RewindAction>() to paused, action<PlaybackControlsRow.RewindAction>() to 0L)) {
            // seekEnd events are counted before each click, so the wait looks for the seek this
            // click started and not an earlier one.
            val seeks = events.count { it == "seekEnd" }
            click(seek)
            app.waitUntil { events.count { it == "seekEnd" } > seeks }
            assertEquals(expected, player.playhead!!.mediaPresentationTimeMs)
        }
        click(action<PlaybackControlsRow.PlayPauseAction>())
        app.waitUntil { events.last() == "playing" }

        val repeat = action<PlaybackControlsRow.RepeatAction>()
        val exo = (player.playerView.player as MyExoPlayer).player
        // Each click moves the repeat action through ALL, ONE and then NONE, and each index must
        // match the ExoPlayer repeat mode.
        for ((index, mode) in listOf(PlaybackControlsRow.RepeatAction.INDEX_ALL to Player.REPEAT_MODE_ALL,
                PlaybackControlsRow.RepeatAction.INDEX_ONE to Player.REPEAT_MODE_ONE, PlaybackControlsRow.RepeatAction.INDEX_NONE to Player.REPEAT_MODE_OFF)) {
            click(repeat)
            assertEquals(index, repeat.index)
            assertEquals(mode, exo.repeatMode)
        }

        // The subtitle step offers the two languages; a choice reaches the player, "Disabled" turns text off.
        click(action<PlaybackControlsRow.ClosedCaptioningAction>())
        // The visible texts are the failure message.
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(listOf("Subtitle", "Disabled", "English")))
        app.clickText("English")
        app.waitUntil(what = "English text") { textLanguage(player) == "en" }
        click(action<PlaybackControlsRow.ClosedCaptioningAction>())
        app.clickText("Disabled")
        app.waitUntil(what = "no text") { textLanguage(player) == null }
        // Choosing "Disabled" closes the subtitle step.
        assertTrue("Subtitle" !in app.visibleTexts())
    }

    @Test
    fun leanbackPositionAndSeeksStayInTheWindowOnHlsAndLiveDash() {
        val (player, events) = hostPlayer(app)
        load(player, "$media/hls/index.m3u8")
        // Every listener hears of new tracks, also one after VosPlayerImpl's.
        var trackUpdates = 0
        val core = player.playerView.player as MyExoPlayer
        core.addEventListener(object : CorePlayerEventListener { override fun onSubtitleTracksUpdated() { trackUpdates++ } })
        // The row's position must pass 500 ms before it is recorded, so the fast-forward has an
        // earlier value to beat.
        app.waitUntil { row.currentPosition > 500 }
        val position = row.currentPosition
        assertTrue(trackUpdates > 0)
        // HLS has no SCTE-35 periods.
        assertEquals(emptyList<Any>(), player.scte35EventsInCurrentPeriod)
        // An SCTE-35 event message with empty data finds no period on HLS.
        assertEquals(null, core.scte35EventListener.findPeriodByEventMessage(EventMessage("urn:scte:scte35:2014:xml+bin", "", 0, 1, ByteArray(0))))
        click(action<PlaybackControlsRow.FastForwardAction>())
        app.waitUntil { events.contains("seekEnd") }
        app.waitUntil { row.currentPosition > position }

        // Live DASH whose media time is past its window's length: available for 30 s, its period from 20 s.
        events.clear()
        load(player, app.serveManifest("live.mpd", File("stubs/media/dash/live.mpd").readText()
            .replace("{availabilityStartTime}", Instant.now().minusSeconds(30).toString()).replace("PT0S", "PT20S")))
        app.waitUntil { events.contains("playing") }
        // The row shows the position within the live window. That is why it can fall in
        // 1..duration while the media time checked below is larger than the window.
        app.waitUntil(what = "a position within the window") { row.currentPosition in 1..row.duration }
        val mediaTime = player.playhead!!.mediaPresentationTimeMs
        assertTrue(mediaTime > row.duration)
        click(action<PlaybackControlsRow.FastForwardAction>())
        app.waitUntil { events.contains("seekEnd") }
        // Fast-forwarding in the live window never moves the media time backwards.
        assertTrue(player.playhead!!.mediaPresentationTimeMs >= mediaTime)
    }

    @Test
    fun playerViewControlsOpenTrackDialogsToggleFullscreenAndReportScrubbing() {
        // This layout hosts a MyExoPlayerView with its own controller buttons.
        val (player, events) = hostPlayer(app, com.dalvivel.playersdk.tvdemoplayer.R.layout.channel_switch_playback_activity)
        val view = player.playerView as MyExoPlayerView
        val scrubs = ArrayList<String>()
        view.player!!.addEventListener(object : CorePlayerEventListener {
            override fun onTimeBarScrubStart(position: Int) { scrubs.add("start") }
            override fun onTimeBarScrubMove(position: Int) { scrubs.add("move") }
            override fun onTimeBarScrubStop() { scrubs.add("stop") }
        })
        load(player, "$media/dash/manifest.mpd")
        app.waitUntil { events.contains("playing") }
        // The player is paused and the test waits for STATE_READY, so the track dialogs open on
        // loaded tracks.
        player.pause()
        val exo = (view.player as MyExoPlayer).player
        app.waitUntil { exo.playbackState == Player.STATE_READY }
        // Each press asserts that a listener handled the click, then settles.
        fun press(id: Int) = assertTrue(view.findViewById<View>(id).performClick()).also { app.settle() }

        press(R.id.hps_exo_subtitle_selection_button)
        assertTrue(view.subtitleSelectionDialog!!.isShowing && "Subtitle" in app.visibleTexts())
        app.clickText("English")
        app.clickText("OK")
        // Confirming with OK closes the dialog, and the view drops its reference to null.
        assertEquals(null, view.subtitleSelectionDialog)
        app.waitUntil(what = "English text") { textLanguage(player) == "en" }
        press(R.id.hps_exo_bitrate_selection_button)
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(listOf("Video Profile", "320 × 180, 0.13 Mbps")))
        // The bitrate dialog has no reference of its own to check, so the latest shown dialog is
        // dismissed.
        ShadowDialog.getLatestDialog().dismiss()

        val parent = view.parent as ViewGroup
        // The parent, child index and LayoutParams are saved so the test can check that leaving
        // fullscreen puts the view back exactly where it was.
        val (index, params) = parent.indexOfChild(view) to view.layoutParams
        press(R.id.hps_exo_fullscreen_button)
        // Fullscreen moves the view out of its parent into a showing dialog.
        assertTrue(view.parent !== parent && ShadowDialog.getLatestDialog().isShowing)
        press(R.id.hps_exo_fullscreen_button)
        assertTrue(view.parent === parent && !ShadowDialog.getLatestDialog().isShowing)
        // The view returns to the same index with the very same LayoutParams object.
        assertTrue(parent.indexOfChild(view) == index && view.layoutParams === params)

        // The controller is shown so the time bar is present to take key presses.
        view.setControllerVisibility(true)
        app.settle()
        val timeBar = view.findViewById<DefaultTimeBar>(R.id.exo_progress)
        // onKeyDown returns true only when the time bar handled the D-pad key as a scrub step.
        repeat(2) { assertTrue(timeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))) }
        // The wait runs past the point where the time bar ends the scrub on its own, which
        // produces the stop callback.
        app.waitMs(1100)
        assertEquals(listOf("start", "move", "stop"), scrubs)
    }

    @Test
    fun leanbackStepsAndTheAddOnAction() {
        val (player, events) = hostPlayer(app)
        player.addAddon(DebugOverlayAddon())
        load(player, "$media/dash/live.mpd")
        app.waitUntil { events.contains("playing") }
        // The debug add-on's action appears in the row, and clicking it shows the overlay.
        click(action<DebugOverlayAddon.LeanbackAction>())
        assertTrue(fragment.requireView().findViewById<View>(R.id.debugOverlayTextView).isShown)

        // The sync-live step shows the manifest's latencies; an edited override steers live playback and shows in the overlay.
        click(action<SyncLivePlaybackAction>())
        // The joined visible texts must list the three manifest latencies and the synchronization
        // switch in this order.
        assertTrue(app.visibleTexts().joinToString("|"), app.visibleTexts().joinToString("|").contains(
            "Manifest target live latency|6.0 s|Minimum target live latency|4.0 s|Maximum target live latency|10.0 s|Synchronized playback|Off"))
        val step = (app.activity as PlayerHost).supportFragmentManager.fragments.filterIsInstance<SyncLivePlaybackFragment>().single()
        val offset = step.findActionById(12)
        offset.description = "8.5"
        // The edited description "8.5" is read as seconds.
        step.onGuidedActionEdited(offset)
        // 8.5 s becomes 8 500 000 µs as the target live offset of the view's speed control.
        assertEquals(8_500_000L, (player.playerView as MyExoPlayerView).livePlaybackSpeedControl!!.targetLiveOffsetUs)
        app.waitUntil { app.visibleTexts().any { it.contains("Target: 8.50s") } }

        // Recreated, the activity closes the shown steps, whose player is gone, and plays on.
        click(action<PlaybackControlsRow.ClosedCaptioningAction>())
        app.recreate()
        assertEquals(listOf<Any>(), (app.activity as PlayerHost).supportFragmentManager.fragments.filterIsInstance<GuidedStepSupportFragment>())
        // fragment now resolves to the recreated activity's fragment, whose new player must still
        // load and reach PLAYING.
        load(fragment.player, "$media/dash/manifest.mpd")
        app.waitUntil { fragment.player.playbackState == PlaybackState.PLAYING }
    }
}
