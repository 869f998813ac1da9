// Stand-in for the Google PAL SDK (com.google.ads.interactivemedia.pal), which is not served here:
// only what GooglePalAddon calls. The nonce is made locally instead of by the ad service.
package com.google.ads.interactivemedia.pal

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class NonceLoader(context: Context) {
    private val random = SecureRandom()

    /**
     * Fails for a request without a content URL, as the ad service would.
     */
    fun loadNonceManager(request: NonceRequest): Task<NonceManager> {
        if (request.contentUrl.isNullOrEmpty()) {
            return Tasks.forException(IllegalArgumentException("Missing content URL"))
        }
        val bytes = ByteArray(24).also { random.nextBytes(it) }
        return Tasks.forResult(NonceManager(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)))
    }
}

class NonceManager internal constructor(val nonce: String)

class NonceRequest private constructor(val contentUrl: String?) {
    class Builder {
        private var contentUrl: String? = null
        fun contentUrl(url: String) = apply { contentUrl = url }
        fun build() = NonceRequest(contentUrl)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
