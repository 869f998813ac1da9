package com.dalvivel.vosplayer.addon.csab.tracking.model

import org.json.JSONObject

/**
 * Ad metadata of a session, a JSON object such as
 * {"dataRange": {"start": 1000, "end": 5000}, ...}, with times in MPD milliseconds.
 */
class EventManifest {
    data class DataRange(val start: Long, val end: Long)

    var dataRange = DataRange(0L, 0L)
        private set

    /**
     * Replaces what an earlier parse read.
     */
    fun parse(text: String) {
        val range = JSONObject(text).getJSONObject("dataRange")
        dataRange = DataRange(range.getLong("start"), range.getLong("end"))
    }
}
