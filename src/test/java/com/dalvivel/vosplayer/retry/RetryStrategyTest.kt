/*
 * Tests RetryStrategy's decisions and timing, with the main looper's clock advanced by hand. A
 * shared listener records each onRetry reason and counts onMaxRetryCountReached calls. The
 * assertions therefore check both what retryIfRequired returns and what actually fires after the
 * delay. The cases cover which error codes retry, how a retried MediaInfo rotates its URLs, the
 * doubling delay with jitter, the repeated-URL transfer check that depends on playback state, and
 * the reset of the retry count after sustained playing.
 */
package com.dalvivel.vosplayer.retry

import android.os.Looper
import com.dalvivel.vosplayer.DrmInfo
import com.dalvivel.vosplayer.ErrorCode
import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackError
import com.dalvivel.vosplayer.PlaybackState
import com.dalvivel.vosplayer.net.FileTransfer
import com.dalvivel.vosplayer.net.TransferStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RetryStrategyTest {
    private val strategy = RetryStrategy()
    private val retries = mutableListOf<String>()
    private var maxReached = 0

    init {
        strategy.addEventListener(object : RetryEventListener {
            override fun onRetry(reason: String) { retries.add(reason) }
            override fun onMaxRetryCountReached() { maxReached++ }
        })
    }

    /**
     * Advances the main looper's clock by ms, running every retry whose delay has passed.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reports a finished transfer of url. The other status field stays fixed, so only the URL
     * feeds the repeat count.
     */
    private fun finish(url: String) = strategy.onFileTransferStopped(object : FileTransfer {
        override val status = TransferStatus(1, url)
        override fun start() {}
    })

    @Test
    fun onlyHttpConnectionAndMediaErrorsRetry() {
        val retrying = setOf(ErrorCode.HTTP_REQUEST_ERROR, ErrorCode.CONNECTION_ERROR, ErrorCode.MEDIA_ERROR)
        for (code in ErrorCode.values()) {
            assertEquals(code.name, code in retrying, strategy.shouldRetryForError(PlaybackError(code, "e")))
        }
    }

    @Test
    fun retryMediaInfoMovesFirstUrlToEndAndKeepsTheRest() {
        val drm = DrmInfo(DrmInfo.DrmScheme.WIDEVINE, "http://license")
        val policy = RetryPolicy(3)
        val info = MediaInfo.Builder().urls("a", "b", "c").title("T").isLive(true).isLowLatency(true)
            .drmInfo(drm).retryPolicy(policy).build()
        val once = strategy.getRetryMediaInfo(info)
        // The first URL moves to the end, and originalUrls is rotated the same way, so a second
        // call rotates again.
        assertEquals(listOf("b", "c", "a"), once.urls.toList())
        assertEquals(listOf("b", "c", "a"), once.originalUrls.toList())
        assertEquals(listOf("c", "a", "b"), strategy.getRetryMediaInfo(once).urls.toList())
        assertEquals("T", once.title)
        assertTrue(once.isLive && once.isLowLatency)
        assertSame(drm, once.drmInfo)
        assertSame(policy, once.retryPolicy)
    }

    @Test
    fun errorRetriesAreDelayedOneAtATimeThenMaxCountFiresOnce() {
        // A one-second delay with no jitter, so the first retry fires exactly 1000 ms later and
        // the second 2000 ms later. Two retries are allowed.
        val policy = RetryPolicy(2, 1f, 0f, 0f)
        val error = PlaybackError(ErrorCode.HTTP_REQUEST_ERROR, "boom")
        assertTrue(strategy.retryIfRequired(policy, error))
        assertFalse("pending retry blocks another", strategy.retryIfRequired(policy, error))
        idle(999)
        assertEquals(0, retries.size)
        idle(1)
        assertEquals(listOf("Error found: boom"), retries)

        assertTrue(strategy.retryIfRequired(policy, error))
        idle(2000)
        assertEquals(2, retries.size)

        // Both retries are used, so further calls return false, while the max-count event fires
        // only once.
        assertFalse(strategy.retryIfRequired(policy, error))
        assertFalse(strategy.retryIfRequired(policy, error))
        assertEquals(1, maxReached)

        strategy.reset()
        // reset clears the count, so a new retry is accepted.
        assertTrue(strategy.retryIfRequired(policy, error))
    }

    @Test
    fun retryDelayDoublesFromTheBaseDelayPlusJitterInBounds() {
        val fixed = RetryPolicy(5, 2f, 0.5f, 0.5f)
        // A 2 s base doubled per attempt plus a 500 ms offset gives 2000+500 for attempt 1 and
        // 8000+500 for attempt 3.
        assertEquals(2500L, strategy.getRetryDelay(fixed, 1))
        assertEquals(8500L, strategy.getRetryDelay(fixed, 3))

        val samples = (1..200).map { strategy.getRetryDelay(RetryPolicy(5), 1) }
        assertTrue(samples.all { it in 1500L..2500L })
        // The samples must land near both ends of the range, which shows that the default jitter
        // varies rather than staying fixed.
        assertTrue(samples.minOrNull()!! < 1700 && samples.maxOrNull()!! > 2300)
        assertTrue((1..200).all { strategy.getRetryDelay(RetryPolicy(5), 3) in 4500L..5500L })
    }

    @Test
    fun sameUrlFinishingSixTimesInARowRetriesOnlyWhenNotPlayingOrPaused() {
        strategy.onPlaybackStateChanged(PlaybackState.STALLED)
        // Five finishes of one URL are not enough. The sixth in a row makes the transfer check
        // true while STALLED.
        repeat(5) { finish("a") }
        assertFalse(strategy.shouldRetryForTransferError())
        finish("a")
        assertTrue(strategy.shouldRetryForTransferError())
        finish("b")
        assertFalse("another URL restarts the count", strategy.shouldRetryForTransferError())

        // This reaches the threshold again, but PLAYING and PAUSED both suppress the retry.
        repeat(6) { finish("a") }
        strategy.onPlaybackStateChanged(PlaybackState.PLAYING)
        assertFalse(strategy.shouldRetryForTransferError())
        strategy.onPlaybackStateChanged(PlaybackState.PAUSED)
        assertFalse(strategy.shouldRetryForTransferError())

        strategy.onPlaybackStateChanged(PlaybackState.LOADING)
        // Without an error the retry is triggered by the repeated URL. The repeat count is cleared
        // at once, and the retry fires a second later with DOWNLOAD_SAME_URL_COUNT_REACH_MAX as
        // its reason.
        strategy.retryIfRequired(RetryPolicy(1, 1f, 0f, 0f))
        assertEquals(0, strategy.retryState.lastFinishedURLRepeatCount)
        idle(1000)
        assertEquals(listOf(RetryStrategy.DOWNLOAD_SAME_URL_COUNT_REACH_MAX), retries)
    }

    @Test
    fun retryCountResetsOnlyAfter30sOfUninterruptedPlaying() {
        // With zero delay the retry runs on the first 1 ms tick and leaves retryCount at 1.
        val policy = RetryPolicy(3, 0f, 0f, 0f)
        strategy.retryIfRequired(policy, PlaybackError(ErrorCode.MEDIA_ERROR, "m"))
        idle(1)
        strategy.onPlaybackStateChanged(PlaybackState.PLAYING)
        idle(29_000)
        // Stalling after 29 s cancels the pending reset, so the count is still 1 at 31 s.
        strategy.onPlaybackStateChanged(PlaybackState.STALLED)
        idle(2_000)
        assertEquals(1, strategy.retryState.retryCount)

        strategy.onPlaybackStateChanged(PlaybackState.PLAYING)
        // A full 30 s of uninterrupted PLAYING brings retryCount back to 0.
        idle(30_000)
        assertEquals(0, strategy.retryState.retryCount)
    }
}
