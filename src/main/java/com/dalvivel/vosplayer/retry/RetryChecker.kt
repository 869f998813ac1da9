/*
 * Tells whether one URL's consecutive finish count has reached the allowed maximum.
 */
package com.dalvivel.vosplayer.retry

class RetryChecker {
    fun isConsecutiveSameURLCountReachMax(retryState: RetryState) : Boolean {
        return retryState.lastFinishedURLRepeatCount >= retryState.maxLastFinishedURLRepeatCount
    }
}
