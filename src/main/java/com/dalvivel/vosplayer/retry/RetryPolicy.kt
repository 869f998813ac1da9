/*
 * Holds fixed retry settings: a maximum retry count, a base delay and a jitter range. The delay
 * values are in seconds, as the delay calculation multiplies them by 1000 to get milliseconds.
 */
package com.dalvivel.vosplayer.retry

class RetryPolicy {

    val maxRetryCount : Int
    val delay : Float
    val delayJitterMin : Float
    val delayJitterMax : Float

    /**
     * Uses a 1 second base delay and a 0.5 to 1.5 second jitter, the same defaults the Builder
     * starts with.
     */
    constructor(maxRetryCount : Int) {
        this.maxRetryCount = maxRetryCount
        this.delay = 1F
        this.delayJitterMin = 0.5F
        this.delayJitterMax = 1.5F
    }

    constructor(maxRetryCount : Int, delay : Float, delayJitterMin : Float, delayJitterMax : Float) {
        this.maxRetryCount = maxRetryCount
        this.delay = delay
        this.delayJitterMin = delayJitterMin
        this.delayJitterMax = delayJitterMax
    }

    class Builder {
        /**
         * Starts at 0, so a policy built without maxRetryCount never allows a retry, because
         * canRetry needs retryCount below it.
         */
        var maxRetryCount : Int = 0
        var delay : Float = 1F
        var delayJitterMin : Float = 0.5F
        var delayJitterMax : Float = 1.5F

        fun maxRetryCount(value : Int): Builder {
            this.maxRetryCount = value
            return this
        }

        fun delay(value : Float): Builder {
            this.delay = value
            return this
        }

        fun delayJitter(min : Float, max : Float): Builder {
            this.delayJitterMin = min
            this.delayJitterMax = max
            return this
        }

        fun build(): RetryPolicy {
            return RetryPolicy(maxRetryCount, delay, delayJitterMin, delayJitterMax)
        }
    }
}
