/*
 * Mutable counters shared by the retry strategy; the two flags are volatile, so writes to them are
 * visible across threads.
 */
package com.dalvivel.vosplayer.retry

data class RetryState(
    var retryCount: Int = 0,
    var playbackState: Int = 0,
    var lastFinishedURL: String = "",
    var lastFinishedURLRepeatCount: Int = 0,
    var maxLastFinishedURLRepeatCount: Int = 5,
    @Volatile var maxRetryReached: Boolean = false,
    @Volatile var hasScheduleRetry: Boolean = false
) {
    /**
     * Leaves lastFinishedURL and the repeat maximum unchanged.
     */
    fun reset() {
        retryCount = 0
        playbackState = 0
        lastFinishedURLRepeatCount = 0
        maxRetryReached = false
        hasScheduleRetry = false
    }
}
