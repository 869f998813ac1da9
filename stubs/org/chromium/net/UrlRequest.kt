// Stand-in for Cronet's org.chromium.net.UrlRequest, UrlResponseInfo and CronetException (see
// CronetEngine.kt): the request runs on the engine's threads through HttpURLConnection, and the
// callback runs on the caller's executor, one step at a time as in Cronet.
package org.chromium.net

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.util.AbstractMap
import java.util.concurrent.Executor

class UrlRequest private constructor(
    private val url: String,
    private val headers: List<Pair<String, String>>,
    private val callback: Callback,
    private val executor: Executor,
    private val network: Executor
) {
    private var connection: HttpURLConnection? = null
    private var body: ReadableByteChannel? = null
    private var info: UrlResponseInfo? = null
    @Volatile private var canceled = false

    fun start() = step {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        headers.forEach { (name, value) -> conn.addRequestProperty(name, value) }
        val code = conn.responseCode
        body = Channels.newChannel((if (code >= 400) conn.errorStream else conn.inputStream) ?: InputStream.nullInputStream())
        val responseHeaders = conn.headerFields.filterKeys { it != null }
            .flatMap { (name, values) -> values.map { AbstractMap.SimpleImmutableEntry(name, it) } }
        // Always reports http/1.1, whereas Cronet reports the protocol it actually negotiated,
        // such as h2 or quic.
        val responseInfo = UrlResponseInfo(code, responseHeaders, "http/1.1")
        info = responseInfo
        return@step { callback.onResponseStarted(this, responseInfo) }
    }

    /**
     * Reads into the buffer from its position; onReadCompleted gets it with the position advanced,
     * onSucceeded follows the end of the body.
     */
    fun read(buffer: ByteBuffer) = step {
        val responseInfo = info!!
        if (body!!.read(buffer) < 0) {
            body!!.close()
            return@step { callback.onSucceeded(this, responseInfo) }
        }
        return@step { callback.onReadCompleted(this, responseInfo, buffer) }
    }

    /**
     * No callback follows a cancel.
     */
    fun cancel() {
        canceled = true
        connection?.disconnect()
    }

    private fun step(work: () -> () -> Unit) = network.execute {
        val next: () -> Unit = try {
            work()
        } catch (e: IOException) {
            { callback.onFailed(this, info, CronetException(e.toString(), e)) }
        }
        if (!canceled) executor.execute(next)
    }

    class Builder internal constructor(
        private val url: String,
        private val callback: Callback,
        private val executor: Executor,
        private val network: Executor
    ) {
        private val headers = mutableListOf<Pair<String, String>>()
        fun addHeader(name: String, value: String) = apply { headers.add(name to value) }
        fun build() = UrlRequest(url, headers, callback, executor, network)
    }

    /**
     * Unlike Cronet's Callback, there is no onRedirectReceived; HttpURLConnection follows
     * same-protocol redirects itself, without asking.
     */
    abstract class Callback {
        abstract fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo)
        abstract fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer)
        abstract fun onSucceeded(request: UrlRequest, info: UrlResponseInfo)
        abstract fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException)
    }
}

class UrlResponseInfo(
    val httpStatusCode: Int,
    val allHeadersAsList: List<Map.Entry<String, String>>,
    val negotiatedProtocol: String
)

class CronetException(message: String, cause: Throwable?) : IOException(message, cause)
