/*
 * Shared constants: the SDK log tag and an HTTP header name.
 */
package com.dalvivel.vosplayer

object Constants {
    const val TAG = "VosPlayerSdk"
    const val HTTP_HEADER_UPSTREAM_REQUEST_FAILURE = "X-VOSPLAYER-UPSTREAM-REQUEST-FAILURE"
}
