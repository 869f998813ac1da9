/*
 * Receives a transfer together with a status snapshot for it.
 */
package com.dalvivel.vosplayer.net

interface TransferStatusListener {

    fun transferStatusUpdate(transfer: FileTransfer, status: TransferStatus)

}
