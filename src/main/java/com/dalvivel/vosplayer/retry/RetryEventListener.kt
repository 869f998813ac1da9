/*
 * Callbacks the retry strategy sends when it retries or gives up.
 */
package com.dalvivel.vosplayer.retry

interface RetryEventListener {
    fun onRetry(reason: String)
    fun onMaxRetryCountReached()
}
