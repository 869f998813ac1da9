/*
 * Receives a response as a status code, header pairs, body byte buffers and an end call.
 */
package com.dalvivel.vosplayer.net

import java.nio.ByteBuffer
import kotlin.Pair

interface ResponseWriter {
    fun writeStatus(status: Int)
    fun writeHeaders(headers: List<Pair<String, String>>)
    fun writeData(data: ByteBuffer)
    fun endResponse()
}
