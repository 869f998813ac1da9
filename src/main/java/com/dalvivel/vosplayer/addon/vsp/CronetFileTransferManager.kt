/*
 * Proxies upstream requests through Cronet. createTransfer pairs an upstream URL with a
 * ResponseWriter, and start() lists the transfer and launches its request. Cronet then drives each
 * transfer through its own callbacks: onResponseStarted writes status and headers and asks for the
 * first read, each onReadCompleted forwards a chunk and reads again, and onSucceeded or onFailed
 * ends the response and unlists it. All transfers share the lists, id counter and executor, which
 * stop() tears down.
 */
package com.dalvivel.vosplayer.addon.vsp

import com.dalvivel.vosplayer.Constants
import com.dalvivel.vosplayer.net.FileTransfer
import com.dalvivel.vosplayer.net.FileTransferManager
import com.dalvivel.vosplayer.net.ResponseWriter
import com.dalvivel.vosplayer.net.TransferStatus
import com.dalvivel.vosplayer.net.TransferStatusListener
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Runs each transfer through the Cronet engine. Listeners hear of each transfer twice: once started,
 * then completed or failed. Callbacks run on one background thread.
 */
class CronetFileTransferManager(private val cronetEngine: CronetEngine) : FileTransferManager {
    /**
     * Every request is built with this executor, so its callbacks run one at a time and never
     * overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * incrementAndGet gives the first transfer id 1, the next 2, and so on.
     */
    private val nextId = AtomicInteger()
    /**
     * Copy-on-write, so getTransfers and stop can iterate while callbacks on the executor add or
     * remove entries.
     */
    private val transfers = CopyOnWriteArrayList<CronetFileTransfer>()
    private val listeners = CopyOnWriteArrayList<TransferStatusListener>()

    override fun createTransfer(
        url: String,
        name: String,
        requestHeaders: List<Pair<String, String>>,
        responseWriter: ResponseWriter
    ): FileTransfer? {
        // After stop() no transfer is made; the loopback proxy then answers the client with 503.
        if (executor.isShutdown) return null
        // The transfer is neither listed nor started here; the caller must call start().
        return CronetFileTransfer(url, requestHeaders, responseWriter)
    }

    /**
     * The transfers that started and have not finished.
     */
    override fun getTransfers(): List<FileTransfer> = transfers.toList()

    override fun addTransferStatusListener(listener: TransferStatusListener) {
        listeners.add(listener)
    }

    override fun removeTransferStatusListener(listener: TransferStatusListener) {
        listeners.remove(listener)
    }

    /**
     * Cancels the running transfers and shuts the engine down.
     */
    fun stop() {
        // Requests are cancelled and the list emptied before the executor stops taking tasks and
        // the engine is shut down.
        transfers.forEach { it.request.cancel() }
        transfers.clear()
        executor.shutdown()
        cronetEngine.shutdown()
    }

    /**
     * Inner, so it reaches the manager's engine, executor, counter and lists; it is both the
     * transfer and its own Cronet callback.
     */
    private inner class CronetFileTransfer(
        url: String,
        requestHeaders: List<Pair<String, String>>,
        private val responseWriter: ResponseWriter
    ) : UrlRequest.Callback(), FileTransfer {
        /**
         * Volatile because callbacks write it on the executor thread while other threads read it
         * through getTransfers.
         */
        @Volatile
        override var status = TransferStatus(nextId.incrementAndGet(), url)
            private set
        val request: UrlRequest = cronetEngine.newUrlRequestBuilder(url, this, executor)
            .apply { requestHeaders.forEach { (name, value) -> addHeader(name, value) } }
            .build()
        /**
         * One direct buffer, as Cronet's read requires, reused for every read of this transfer.
         */
        private val buffer = ByteBuffer.allocateDirect(64 * 1024)

        /**
         * startTime is set first, so timeToFirstByte counts from here; the transfer is listed
         * before its request starts, so finish() can always find it.
         */
        override fun start() {
            update(status.copy(startTime = System.currentTimeMillis()))
            transfers.add(this)
            request.start()
        }

        /**
         * A start at 1000 ms and a response at 1150 ms give timeToFirstByteInMs 150. Status and
         * headers reach the writer before the first read is requested, so they precede any data.
         */
        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            status = status.copy(
                status = info.httpStatusCode,
                protocol = info.negotiatedProtocol,
                timeToFirstByteInMs = System.currentTimeMillis() - status.startTime
            )
            responseWriter.writeStatus(info.httpStatusCode)
            responseWriter.writeHeaders(info.allHeadersAsList.map { Pair(it.key, it.value) })
            request.read(buffer)
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            // Cronet leaves the position after the data: 4096 bytes read leave position 4096, and
            // flip makes position 0 and limit 4096, so remaining() is 4096.
            byteBuffer.flip()
            status = status.copy(byteRead = status.byteRead + byteBuffer.remaining())
            // The writer gets its own copy, since the buffer is filled again by the next read.
            val data = ByteBuffer.allocate(byteBuffer.remaining())
            data.put(byteBuffer)
            data.flip()
            responseWriter.writeData(data)
            // Reset to the full 64 KiB capacity before the next read fills it.
            byteBuffer.clear()
            request.read(byteBuffer)
        }

        /**
         * byteTotal is only known now, as the sum of all reads.
         */
        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            responseWriter.endResponse()
            finish(status.copy(
                byteTotal = status.byteRead,
                completed = true,
                timeToLastByteInMs = System.currentTimeMillis() - status.startTime
            ))
        }

        /**
         * A set status means headers were already written, so only the response end is sent.
         */
        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            // Before the response started, the client gets a 502 that names the upstream failure.
            if (status.status == null) {
                responseWriter.writeStatus(502)
                responseWriter.writeHeaders(listOf(Pair(Constants.HTTP_HEADER_UPSTREAM_REQUEST_FAILURE, error.message ?: "")))
            }
            responseWriter.endResponse()
            finish(status.copy(byteTotal = status.byteRead, error = error.message ?: error.toString()))
        }

        /**
         * Unlisted before listeners hear, so a listener calling getTransfers no longer sees a
         * finished transfer.
         */
        private fun finish(finalStatus: TransferStatus) {
            transfers.remove(this)
            update(finalStatus)
        }

        /**
         * status is set first, so a listener reading transfer.status sees the value it is handed.
         */
        private fun update(newStatus: TransferStatus) {
            status = newStatus
            listeners.forEach { it.transferStatusUpdate(this, newStatus) }
        }
    }
}
