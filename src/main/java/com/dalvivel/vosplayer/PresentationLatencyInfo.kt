/*
 * A latency sample with hand-written value equality and hashing over all four fields.
 */
package com.dalvivel.vosplayer

import java.util.Date

class PresentationLatencyInfo(
    val wallClock: Date,
    val type: String,
    val latency: Double,
    val currentTime: Date
    ) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so a subclass instance never equals a base instance.
        if (javaClass != other?.javaClass) return false

        other as PresentationLatencyInfo

        if (wallClock != other.wallClock) return false
        if (type != other.type) return false
        if (latency != other.latency) return false
        if (currentTime != other.currentTime) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields as equals, using multiplier 31, so equal objects get equal
        // hashes.
        var result = wallClock.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + latency.hashCode()
        result = 31 * result + currentTime.hashCode()
        return result
    }

}
