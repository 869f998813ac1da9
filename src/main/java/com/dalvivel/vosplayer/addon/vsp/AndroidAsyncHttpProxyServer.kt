package com.dalvivel.vosplayer.addon.vsp

import com.dalvivel.vosplayer.net.FileTransferManager
import com.dalvivel.vosplayer.net.ResponseWriter
import com.koushikdutta.async.AsyncServer
import com.koushikdutta.async.AsyncServerSocket
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.http.server.AsyncHttpServer
import com.koushikdutta.async.http.server.AsyncHttpServerRequestImpl
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer

/**
 * An HTTP server on the loopback address that answers each GET with a transfer of the same path
 * and query on the upstream origin.
 */
class AndroidAsyncHttpProxyServer(
    private val upstreamUrl: URL,
    private val transferManager: FileTransferManager
) {
    private val httpServer = AsyncHttpServer()
    private var serverSocket: AsyncServerSocket? = null

    /**
     * The port that start() bound, 0 before that.
     */
    val listeningPort: Int
        get() = serverSocket?.localPort ?: 0

    fun start() {
        httpServer.get(".*") { request, response ->
            // The request line keeps the query, which getPath() drops.
            val file = (request as AsyncHttpServerRequestImpl).statusLine.split(" ")[1]
            val headers = request.headers.multiMap.entries.flatMap { (name, values) -> values.map { Pair(name, it) } }
            transferManager.createTransfer(URL(upstreamUrl, file).toString(), request.path, headers,
                AsyncResponseWriter(response))?.start() ?: response.code(503).end()
        }
        serverSocket = AsyncServer.getDefault()
            .listen(InetAddress.getLoopbackAddress(), 0, httpServer.listenCallback)
    }

    fun stop() {
        httpServer.stop()
        serverSocket?.stop()
    }

    /**
     * Hands each write to the AndroidAsync server thread, in order.
     */
    private class AsyncResponseWriter(private val response: AsyncHttpServerResponse) : ResponseWriter {
        override fun writeStatus(status: Int) {
            response.server.post { response.code(status) }
        }

        override fun writeHeaders(headers: List<Pair<String, String>>) {
            response.server.post { headers.forEach { (name, value) -> response.headers.add(name, value) } }
        }

        override fun writeData(data: ByteBuffer) {
            response.server.post { response.write(ByteBufferList(data)) }
        }

        override fun endResponse() {
            response.server.post { response.end() }
        }
    }
}
