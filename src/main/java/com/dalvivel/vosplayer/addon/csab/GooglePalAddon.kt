package com.dalvivel.vosplayer.addon.csab

import android.content.Context
import android.net.Uri
import android.util.Log
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceRequest
import kotlinx.coroutines.tasks.await

/**
 * Asks the PAL SDK for a nonce before each load; the nonce goes to the stream URLs as "paln".
 */
class GooglePalAddon(context: Context) : PlayerAddon {
    private val TAG = GooglePalAddon::class.java.name
    private val nonceLoader = NonceLoader(context)
    private var nonce: String? = null

    /**
     * True once a nonce was obtained for the last prepared URL.
     */
    var isSSAISupported = false
        private set

    suspend fun prepareBeforeLoad(url: String) {
        val request = NonceRequest.builder().contentUrl(url).build()
        nonce = try {
            nonceLoader.loadNonceManager(request).await().nonce
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get a PAL nonce", e)
            null
        }
        isSSAISupported = nonce != null
    }

    fun appendNonceToUrl(urls: List<String>): List<String> {
        return urls.map { Uri.parse(it).buildUpon().appendQueryParameter("paln", nonce).build().toString() }
    }
}
