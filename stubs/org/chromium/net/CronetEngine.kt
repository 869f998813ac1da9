// Stand-in for Cronet's org.chromium.net.CronetEngine (Cronet is not served here): the members that
// VspProxyPlayerAddon and CronetFileTransferManager call. Requests are made by the JDK's
// HttpURLConnection on background threads, over HTTP/1.1; the cache, HTTP/2 and QUIC options are
// accepted and not used.
package org.chromium.net

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class CronetEngine private constructor() {
    private val network = Executors.newCachedThreadPool()

    fun newUrlRequestBuilder(url: String, callback: UrlRequest.Callback, executor: Executor) =
        UrlRequest.Builder(url, callback, executor, network)

    fun shutdown() = network.shutdown()

    class Builder {
        fun enableHttpCache(cacheMode: Int, maxSize: Long) = this
        fun enableHttp2(value: Boolean) = this
        fun enableQuic(value: Boolean) = this
        fun addQuicHint(host: String, port: Int, alternatePort: Int) = this
        fun build() = CronetEngine()

        companion object {
            const val HTTP_CACHE_IN_MEMORY = 1
        }
    }
}
