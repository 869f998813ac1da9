/*
 * Tests DefaultMediaStatCollector by feeding it playback states directly and moving Robolectric's
 * main-looper clock between them, with no real media. A FakePlayer stands in for the player and
 * supplies the live flag, pause flag, playhead, DVR window and latency values that the collector
 * reads. The fake also counts the collector's latency polls. Each test follows the same pattern:
 * it calls state(...) to send transitions, advance(ms) to let time pass and run posted work, and
 * then reads the collector's getters. JUnit builds a new instance for each test, so every test
 * starts with a fresh fake and a fresh collector.
 */
package com.dalvivel.vosplayer

import android.os.Looper
import com.dalvivel.vosplayer.PlaybackState.IDLE
import com.dalvivel.vosplayer.PlaybackState.LOADING
import com.dalvivel.vosplayer.PlaybackState.PAUSED
import com.dalvivel.vosplayer.PlaybackState.PLAYING
import com.dalvivel.vosplayer.PlaybackState.STALLED
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import com.dalvivel.vosplayer.baseplayer.AudioSegmentInfo
import com.dalvivel.vosplayer.baseplayer.VideoSegmentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Date

// The SDK package is instrumented so that its System.currentTimeMillis follows Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalvivel.vosplayer"])
class DefaultMediaStatCollectorTest {
    /**
     * Tests change the fake's fields partway through. The collector sees the new values on its
     * next call to the player.
     */
    private val player = FakePlayer()
    private val stats = DefaultMediaStatCollector(player)

    /**
     * Moves Robolectric's clock forward by ms and runs any main-looper tasks that fall due. This
     * is how elapsed durations grow and how the collector's posted latency checks run.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * States are applied in order with no time between them, so state(STALLED, PLAYING) makes a
     * stall of zero length.
     */
    private fun state(vararg states: PlaybackState) = states.forEach { stats.onPlaybackStateChanged(it) }

    @Test
    fun startupTimeRunsFromLoadingToFirstPlayingAndPlayedTimeStopsAtEnd() {
        state(LOADING)
        advance(700)
        state(PLAYING)
        advance(300)
        state(STALLED, PLAYING)
        // Startup time runs from LOADING at t=0 to the first PLAYING at t=700. The later PLAYING
        // after the zero-length stall does not change it.
        assertEquals(700L, stats.getStartupTimeMs())
        state(IDLE)
        advance(500)
        // Playing time is counted from t=700 to IDLE at t=1000, giving 300. The 500 ms after IDLE
        // is not added.
        assertEquals(300L, stats.getTotalPlayedDurationMs())

        // A new LOADING starts a new session: startup time goes back to null and played time back
        // to 0.
        state(LOADING)
        assertNull(stats.getStartupTimeMs())
        assertEquals(0L, stats.getTotalPlayedDurationMs())
        advance(200)
        state(PLAYING)
        assertEquals(200L, stats.getStartupTimeMs())
    }

    @Test
    fun stallsCountFromFirstStalledUntilPlayingOrPaused() {
        state(LOADING, PLAYING, STALLED)
        advance(300)
        // A second STALLED while a stall is already open does not restart it, so the stall keeps
        // running from its first STALLED.
        state(STALLED)
        advance(200)
        assertEquals("open stall included", 500L, stats.getTotalStalledDurationMs())
        state(PLAYING)
        advance(1000)
        // Time spent PLAYING adds nothing, so the total stays at the 500 from the first stall.
        assertEquals(500L, stats.getTotalStalledDurationMs())
        state(STALLED)
        advance(100)
        state(PAUSED)
        advance(1000)
        // PAUSED also ends a stall: 500 plus 100 gives 600.
        assertEquals(600L, stats.getTotalStalledDurationMs())

        // A stall before the first PLAYING closes there, and one open at the end closes with it.
        state(LOADING, STALLED)
        advance(200)
        state(PLAYING, STALLED)
        advance(100)
        state(IDLE)
        advance(1000)
        // The expected 900 is the earlier 600 plus the 200 ms stall closed by PLAYING, plus the
        // 100 ms stall closed by IDLE. The stall total therefore keeps its value across this
        // LOADING.
        assertEquals(900L, stats.getTotalStalledDurationMs())
    }

    @Test
    fun averageBitratesAreBitsOverSecondsPerKind() {
        // With no segments loaded the average is 0 over 0 seconds, which gives NaN.
        assertTrue(stats.getAverageVideoBitrate().isNaN())
        val last = VideoSegmentInfo("v2", 2.0, 1.0, 250_000, codec = "avc", bitrate = 0, width = 0, height = 0, frameRate = 0.0)
        stats.handleSegmentLoaded(VideoSegmentInfo("v1", 0.0, 2.0, 500_000, codec = "avc", bitrate = 0, width = 0, height = 0, frameRate = 0.0))
        stats.handleSegmentLoaded(last)
        stats.handleSegmentLoaded(AudioSegmentInfo("a1", 0.0, 2.0, 32_000, codec = "aac", bitrate = 0))
        // The third and fourth constructor arguments act as duration in seconds and size in bytes,
        // and bitrate=0 is ignored. Video is (500 000 + 250 000) × 8 bits over 2.0 + 1.0 s, which
        // is 2 000 000. Audio is 32 000 × 8 bits over 2.0 s, which is 128 000.
        assertEquals(2_000_000.0, stats.getAverageVideoBitrate(), 0.001)
        assertEquals(128_000.0, stats.getAverageAudioBitrate(), 0.001)
        // assertSame checks that the getter returns the very object passed in, not an equal copy.
        assertSame(last, stats.getLastVideoSegmentStat())
    }

    @Test
    fun liveModeFollowsPlayingPausingAndSeeksNearTheLiveEdge() {
        state(LOADING, PLAYING)
        // A non-live stream never enters live mode, even while playing.
        assertFalse("not a live stream", stats.isLiveMode())

        player.live = true
        state(LOADING, PLAYING)
        assertTrue(stats.isLiveMode())
        state(PAUSED)
        // Pausing a live stream leaves live mode.
        assertFalse(stats.isLiveMode())

        player.dvr = DvrWindowInfo(null, 10_000, 60_000)
        player.head = PlayheadInfo(null, 68_000)
        stats.handleSeek()
        // These window numbers put the live edge at 70 000 ms. A playhead at 68 000 is exactly 2
        // 000 ms short of it and counts, so the bound is inclusive.
        assertTrue("within 2 s of the edge", stats.isLiveMode())
        player.head = PlayheadInfo(null, 67_999)
        stats.handleSeek()
        // At 67 999 the playhead is 2 001 ms from the edge, which is outside the limit.
        assertFalse(stats.isLiveMode())
        player.head = PlayheadInfo(null, 68_000)
        player.paused = true
        stats.handleSeek()
        // A paused player does not enter live mode on a seek, even when it sits at the edge.
        assertFalse(stats.isLiveMode())
    }

    @Test
    fun highLatencyCountsAboveTargetPlusToleranceExceptWhileStalled() {
        player.live = true
        player.override = 3_000
        player.latency = 3.6
        state(LOADING, PLAYING)
        advance(1000)
        // Target comes from the override, 3 000 ms, and latency is 3.6 s, 0.6 s over the target.
        // All 1 000 ms since PLAYING count as high latency.
        assertEquals(1000L, stats.getTotalHighLatencyDurationMs())
        player.latency = 3.5
        advance(100)
        // Latency is sampled about every 100 ms, so the high period closes only at the check that
        // sees 3.5 s. That adds the first 100 ms, giving 1 100. Being 0.5 s over the target does
        // not count.
        advance(500)
        assertEquals(1100L, stats.getTotalHighLatencyDurationMs())

        player.override = -1
        player.manifest = 2_000
        advance(100)
        advance(400)
        // With no override (-1), the manifest target of 2 000 ms applies, so 3.5 s is 1.5 s over.
        // A new period opens at the next check and 400 ms more gives 1 500.
        assertEquals("manifest target when no override", 1500L, stats.getTotalHighLatencyDurationMs())
        state(STALLED)
        advance(100)
        advance(1000)
        // The 100 ms up to the next check after STALLED still counts and the 1 000 ms after it
        // does not, so 1 500 + 100 = 1 600.
        assertEquals(1600L, stats.getTotalHighLatencyDurationMs())
        state(LOADING)
        // LOADING clears the high-latency total.
        assertEquals(0L, stats.getTotalHighLatencyDurationMs())

        // Loading again without an end keeps one check loop; the end closes the period and the loop.
        player.latency = 3.6
        state(PLAYING, LOADING, PLAYING)
        player.checks = 0
        advance(1000)
        // Ten checks in 1 000 ms means a single loop polling every 100 ms. A second loop started
        // by the repeated LOADING and PLAYING would double the count.
        assertEquals(10, player.checks)
        state(IDLE)
        advance(1000)
        assertEquals(1000L, stats.getTotalHighLatencyDurationMs())
        // IDLE closes the period at 1 000 ms and stops the loop, so the check count stays at 10.
        assertEquals(10, player.checks)
    }

    private class FakePlayer : AbstractPlayer() {
        var live = false
        var paused = false
        var head: PlayheadInfo? = null
        var dvr: DvrWindowInfo? = null
        var latency = 0.0
        var override = -1L
        var manifest = -1L
        var checks = 0

        override fun isLiveStream() = live
        override fun isPaused() = paused
        override fun getPlayhead() = head
        override fun getDvrWindow() = dvr
        /**
         * Every call increments checks, which lets tests count how often the collector polls
         * latency.
         */
        override fun getPresentationLatencyInfo() = PresentationLatencyInfo(Date(), "live", latency, Date()).also { checks++ }
        override fun getTargetLiveLatencyOverride() = override
        override fun getManifestTargetLiveLatency() = manifest
        override fun getBufferAheadMs(): Long? = null
        override fun load(mediaInfo: MediaInfo) {}
        override fun play() {}
        override fun pause() {}
        override fun stop() {}
        override fun seekTo(time: com.dalvivel.vosplayer.timeline.MediaTime, showController: Boolean) {}
        override fun seekToWindowPosition(positionMs: Long) {}
        override suspend fun getCurrentPositionInMS(): Long = TODO()
        override fun getSourceUri(): String = TODO()
        override fun getThumbnailTileInfo(): ThumbnailTileInfo = TODO()
        override fun getMediaDurationMs(): Long = TODO()
        override fun getDuration(): Long = TODO()
        override fun getBitrate(): Double = TODO()
        override fun getThroughput(): Double = TODO()
        override fun getWidth(): Int = TODO()
        override fun getHeight(): Int = TODO()
        override fun getLiveLatencyInMS(): Long = TODO()
        override fun isEnded(): Boolean = TODO()
        override fun getPlaybackRate(): Double = TODO()
        override fun setPreferredSubtitleLanguage(language: String?) {}
        override fun getSubtitleTrackController(): com.dalvivel.vosplayer.baseplayer.LanguageTrackController = TODO()
        override fun clearGraphicOverlay() {}
        override fun monitorGraphicOverlayChange() {}
        override fun getScte35EventsInCurrentPeriod(): List<com.dalvivel.vosplayer.scte35.Scte35Event> = TODO()
        override fun getAllScte35Events(): List<com.dalvivel.vosplayer.scte35.Scte35Event> = TODO()
        override fun setTargetLiveLatencyOverride(offsetMs: Long?) {}
        override fun getMinimumLiveLatency(): Long = TODO()
        override fun getMaximumLiveLatency(): Long = TODO()
        override fun setVideoRendererEnabled(enabled: Boolean) {}
        override fun setAudioVolume(volume: Float) {}
        override fun getAudioVolume(): Float = TODO()
        override fun setRepeatMode(repeatMode: Int) {}
    }
}
