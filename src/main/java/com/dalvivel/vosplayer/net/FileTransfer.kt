/*
 * A transfer that is begun with start and reports its status.
 */
package com.dalvivel.vosplayer.net

interface FileTransfer {

    val status: TransferStatus

    fun start()

}
