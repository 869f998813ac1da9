/*
 * Fetches ad metadata through a Volley queue and parses it into an EventManifest. If the given MPD
 * time falls outside the parsed data range, it fetches once more from that time. getEventManifest
 * turns Volley's callbacks into a suspending call, so load waits for each response in order.
 */
package com.dalvivel.vosplayer.addon.csab.tracking.util

import android.net.Uri
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.dalvivel.vosplayer.addon.csab.tracking.model.EventManifest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal object AdMetadataLoader {
    suspend fun load(
        queue: RequestQueue,
        metadataUrl: String,
        sessionId: String,
        mpdTime: Long
    ): EventManifest {
        // Get ad metadata and parse it
        var manifest = getEventManifest(queue, metadataUrl, sessionId, null)
        val eventManifest = EventManifest()
        eventManifest.parse(manifest)

        // Check if the MPD time lies outside the data range of the ad metadata
        val dataRange = eventManifest.dataRange
        // Both bounds are inclusive. For a range of 1000..5000, an mpdTime of 6000 or 999 triggers
        // a refetch with start=6000 or start=999, while 5000 does not.
        if (mpdTime > dataRange.end || dataRange.start > mpdTime) {
            // Get ad metadata again starting at the MPD time and parse it
            manifest = getEventManifest(queue, metadataUrl, sessionId, mpdTime)
            // The second response is parsed into the same EventManifest instance, and that
            // instance is returned.
            eventManifest.parse(manifest)
        }

        return eventManifest
    }

    private suspend fun getEventManifest(
        queue: RequestQueue,
        metadataUrl: String,
        sessionId: String,
        startOverride: Long?
    ): String{
        // A Volley error resumes with its exception, so load throws instead of returning.
        return suspendCoroutine { continuation ->
            val urlBuilder = Uri.parse(metadataUrl).buildUpon()
                .appendQueryParameter("sessid", sessionId)

            // Only the retry passes a start value; the first request sends just sessid.
            if (startOverride != null) {
                urlBuilder.appendQueryParameter("start", startOverride.toString())
            }

            val requestUrl = urlBuilder.build().toString()
            queue.add(StringRequest(Request.Method.GET, requestUrl, { response ->
                continuation.resume(response)
            }, { e ->
                continuation.resumeWithException(e)
            }))
        }
    }
}
