/*
 * An immutable snapshot of one transfer. Only the id and URL are required; the other fields
 * default to 0, false or null, and copy can produce updated snapshots.
 */
package com.dalvivel.vosplayer.net

data class TransferStatus(val id: Int,
                          val url: String,
                          val status: Int? = null,
                          val protocol: String? = null,
                          val byteRead: Int = 0,
                          val byteTotal: Int? = null,
                          val completed: Boolean = false,
                          val error: String? = null,
                          val startTime: Long = 0,
                          val timeToFirstByteInMs: Long? = null,
                          val timeToLastByteInMs: Long? = null)
