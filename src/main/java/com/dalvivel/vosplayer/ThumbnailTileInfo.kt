package com.dalvivel.vosplayer

/**
 * Every field starts at zero or null until assigned; layout and dimension hold two elements each.
 */
class ThumbnailTileInfo {
    // Period duration in microseconds.
    var periodDurationUs: Long = 0
    // The layout of the thumbnail tiles.
    var layout: IntArray = intArrayOf(0, 0)
    // The size of the thumbnails.
    var dimension: IntArray = intArrayOf(0, 0)
    // The thumbnail segments
    var segments: Any? = null
}
