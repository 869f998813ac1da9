/*
 * Creates transfers from a URL, a name, request headers and a response writer, and lists them;
 * creation may return null. It also registers status listeners.
 */
package com.dalvivel.vosplayer.net

import kotlin.Pair

interface FileTransferManager {

    fun createTransfer(
        url: String,
        name: String,
        requestHeaders: List<Pair<String, String>>,
        responseWriter: ResponseWriter): FileTransfer?

    fun getTransfers(): List<FileTransfer>

    fun addTransferStatusListener(listener: TransferStatusListener)
    fun removeTransferStatusListener(listener: TransferStatusListener)

}
