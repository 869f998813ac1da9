/*
 * Decides when playback is retried, counts retries and posts delayed retry callbacks on the main
 * thread. Callers report playback state changes and transfer stops, then call retryIfRequired
 * either after an error or to check the same-URL counter. scheduleRetry updates the shared
 * RetryState and waits a jittered, exponentially growing delay before notifying every listener;
 * hasScheduleRetry blocks a second retry until then. When the maximum is used up, listeners get
 * onMaxRetryCountReached once until reset.
 */
package com.dalvivel.vosplayer.retry

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dalvivel.vosplayer.ErrorCode
import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackError
import com.dalvivel.vosplayer.PlaybackState
import com.dalvivel.vosplayer.net.FileTransfer
import kotlin.math.pow
import kotlin.random.Random

class RetryStrategy {
    val retryState: RetryState = RetryState()
    private val retryEventListeners: ArrayList<RetryEventListener> = ArrayList()
    private val retryChecker: RetryChecker = RetryChecker()
    var playbackState = PlaybackState.IDLE

    fun addEventListener(listener: RetryEventListener) {
        retryEventListeners.add(listener)
    }

    fun onPlaybackStateChanged(newState: PlaybackState) {
        if (playbackState != newState) {
            playbackState = newState
            // Only a change into PLAYING after at least one retry starts the 30 second reset
            // timer; repeated PLAYING reports fail the equality check.
            if (playbackState == PlaybackState.PLAYING && retryState.retryCount > 0) {
                onPlayStarted()
            }
        }
    }

    /**
     * Reset retry count to 0 if media is playing for 30 seconds
     */
    fun onPlayStarted() {
        // Each call posts a new callback that is never cancelled. The callback checks the state
        // only when it fires, so playback that paused and resumed within the 30 seconds still
        // resets the count.
        Handler(Looper.getMainLooper()).postDelayed({
            if (playbackState == PlaybackState.PLAYING) {
                retryState.retryCount = 0
                Log.w("RetryStrategy", "retry count reset")
            }
        }, 30 * 1000L)
    }

    fun shouldRetryForTransferError(): Boolean {
        // True only once the same URL has stopped repeatedly up to the limit while playback is
        // neither PLAYING nor PAUSED.
        return retryChecker.isConsecutiveSameURLCountReachMax(retryState)
                && playbackState != PlaybackState.PLAYING
                && playbackState != PlaybackState.PAUSED
    }

    fun shouldRetryForError(error: PlaybackError): Boolean {
        return when (error.code) {
            ErrorCode.HTTP_REQUEST_ERROR -> true
            ErrorCode.CONNECTION_ERROR -> true
            ErrorCode.MEDIA_ERROR -> true
            else -> false
        }
    }

    /**
     * Move the first url to the end of the list
     */
    fun getRetryMediaInfo(mediaInfo: MediaInfo): MediaInfo {
        // originalUrls must be non-empty, since urls[0] throws otherwise; for example [a, b, c]
        // becomes [b, c, a].
        val urls = mediaInfo.originalUrls.toMutableList()
        val firstUrl = urls[0]
        urls.removeAt(0)
        urls.add(firstUrl)
        return MediaInfo.Builder()
            .urls(urls)
            .drmInfo(mediaInfo.drmInfo)
            .title(mediaInfo.title)
            .isLive(mediaInfo.isLive)
            .isLowLatency(mediaInfo.isLowLatency)
            .retryPolicy(mediaInfo.retryPolicy)
            .build()
    }

    /**
     * Update consecutive same URL count and last finished URL
     */
    fun onFileTransferStopped(fileTransfer: FileTransfer) {
        val url = fileTransfer.status.url
        // With the default limit of 5, six consecutive stops on one URL are needed: the first sets
        // the count to 0 and each repeat adds 1.
        if (url == retryState.lastFinishedURL) {
            retryState.lastFinishedURLRepeatCount++
        } else {
            retryState.lastFinishedURLRepeatCount = 0
            retryState.lastFinishedURL = url
        }
    }

    fun reset() {
        retryState.reset()
    }

    fun canRetry(retryPolicy: RetryPolicy) : Boolean {
        return retryState.retryCount < retryPolicy.maxRetryCount
    }

    fun onRetryStart() {
        retryState.retryCount += 1
        // Clearing this means a later transfer-triggered retry needs a fresh run of repeated
        // stops.
        retryState.lastFinishedURLRepeatCount = 0
        retryState.hasScheduleRetry = true
    }

    fun onRetryEnd() {
        retryState.hasScheduleRetry = false
    }

    /**
     * Random jitter between jitter min and max, plus exponential backoff scaled by the delay value.
     */
    fun getRetryDelay(retryPolicy: RetryPolicy, retryCount: Int) : Long {
        val jitterRange = retryPolicy.delayJitterMax - retryPolicy.delayJitterMin
        val jitter = retryPolicy.delayJitterMin + (Random.nextFloat() * jitterRange)
        // From scheduleRetry, retryCount is already incremented, so the first retry uses 2^0. With
        // the defaults and retryCount 3, this gives 4 s plus 0.5 to 1.5 s of jitter, so 4500 to
        // 5500 ms.
        val backoffIncrement = retryPolicy.delay * 2f.pow(retryCount - 1)
        val delay = (jitter + backoffIncrement) * 1000L
        return delay.toLong()
    }

    fun scheduleRetry(retryPolicy: RetryPolicy, reason: String) {
        // Only one retry may be pending; the posted callback clears this flag after the listeners
        // run.
        if (retryState.hasScheduleRetry) {
            return
        }
        onRetryStart()
        val retryDelay = getRetryDelay(retryPolicy, retryState.retryCount)
        Log.i("VosPlayer", "Schedule retry after $retryDelay ms")
        Handler(Looper.getMainLooper()).postDelayed({
            for (listener in retryEventListeners) {
                listener.onRetry(reason)
            }
            onRetryEnd()
        }, retryDelay)
    }

    private fun fireMaxRetryCountEventIfReached(retryPolicy: RetryPolicy) {
        // maxRetryReached makes this fire at most once until reset clears it.
        if (!retryState.maxRetryReached && retryState.retryCount >= retryPolicy.maxRetryCount) {
            for (listener in retryEventListeners) {
                listener.onMaxRetryCountReached()
            }
            retryState.maxRetryReached = true
        }
    }

    fun retryIfRequired(retryPolicy: RetryPolicy) {
        if (retryState.hasScheduleRetry) {
            return
        }
        if (shouldRetryForTransferError()) {
            if (canRetry(retryPolicy)) {
                val reason: String = if (retryChecker.isConsecutiveSameURLCountReachMax(retryState)) {
                    DOWNLOAD_SAME_URL_COUNT_REACH_MAX
                } else {
                    "Unknown"
                }
                scheduleRetry(retryPolicy, reason)
            } else {
                fireMaxRetryCountEventIfReached(retryPolicy)
            }
        }
    }

    /**
     * Returns true only when a retry was scheduled. It returns false when a retry is already
     * pending, the error code is not retryable, or retries are used up.
     */
    fun retryIfRequired(retryPolicy: RetryPolicy, error: PlaybackError): Boolean {
        if (retryState.hasScheduleRetry) {
            return false
        }
        if (shouldRetryForError(error)) {
            if (canRetry(retryPolicy)) {
                scheduleRetry(retryPolicy, "Error found: " + error.message)
                return true
            } else {
                fireMaxRetryCountEventIfReached(retryPolicy)
            }
        }
        return false
    }

    companion object {
        const val DOWNLOAD_SAME_URL_COUNT_REACH_MAX = "Download count on same URL reached max"
    }
}
