/*
 * Routes playback of the first media URL through a local HTTP proxy backed by Cronet when
 * vspEnabled is set. prepareBeforePlay builds the engine, starts the proxy against the upstream
 * origin, rewrites urls[0] to the localhost port and gives the transfer manager to the playback
 * context. cleanupAfterStop stops the proxy and the manager, and only finds them after a prepare
 * call.
 */
package com.dalvivel.vosplayer.addon.vsp

import android.util.Log
import com.dalvivel.vosplayer.addon.PlaybackContext
import com.dalvivel.vosplayer.addon.PlayerAddon
import java.net.URL
import org.chromium.net.CronetEngine
import org.chromium.net.impl.NativeCronetProvider

class VspProxyPlayerAddon : PlayerAddon {
    /**
     * Read both for the early return and for enabling QUIC, and reported through getMetadata.
     */
    var vspEnabled = true
    private val TAG = VspProxyPlayerAddon::class.java.name

    private var cronetFileTransferManager: CronetFileTransferManager? = null
    private var proxyServer: AndroidAsyncHttpProxyServer? = null
    private var activeContext: PlaybackContext? = null

    override fun getMetadata(): Map<String, String> {
        return mapOf("vsp" to (if (vspEnabled) "enabled" else "disabled"))
    }

    override fun prepareBeforePlay(playbackContext: PlaybackContext) {
        if (!vspEnabled) return
        val context = playbackContext
        val mediaInfo = context.mediaInfo!!

        val url = URL(mediaInfo.urls[0])
        // Resolving "/" keeps only scheme, host and port, so the proxy forwards every path to one
        // origin.
        val upstreamUrl = URL(url, "/")
        // Port -1 means no explicit port, so the scheme default (80 or 443) is used for the QUIC
        // hint.
        val port = if (upstreamUrl.port != -1) upstreamUrl.port else upstreamUrl.defaultPort

        // Create cronet engine
        val cronetEngine = NativeCronetProvider(context.androidContext!!).createBuilder()
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, 100L * 1024 * 1024)
            .enableHttp2(true)
            .enableQuic(vspEnabled)
            .addQuicHint(upstreamUrl.host, port, port)
            .build()
        cronetFileTransferManager = CronetFileTransferManager(cronetEngine)
        proxyServer = AndroidAsyncHttpProxyServer(upstreamUrl, cronetFileTransferManager!!)
        proxyServer!!.start()
        val proxyUrl = URL("http://localhost:" + proxyServer!!.listeningPort)
        // url.file keeps path and query, so the request path is appended to the localhost address.
        val localUrl = URL(proxyUrl, url.file).toString()
        // Mutates the list in place, so the player later opens the local URL.
        mediaInfo.urls[0] = localUrl
        context.fileTransferManager = cronetFileTransferManager!!

        Log.i(TAG, "Created local proxy at $proxyUrl")

        activeContext = context
    }

    override fun cleanupAfterStop(playbackContext: PlaybackContext) {
        proxyServer?.stop()
        cronetFileTransferManager?.stop()
    }
}
