package com.dalvivel.vosplayer.baseplayer.exoplayer

import android.os.Parcel
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.dash.manifest.Descriptor

/**
 * A DASH manifest parser that keeps the DASH-IF thumbnail tile layout ("CxR"), the essential
 * property `http://dashif.org/thumbnail_tile` of a representation or its adaptation set, in the
 * format's metadata. ExoPlayer 2.14.2's Format has no field for it, and it keeps the width and height
 * of video formats only, so a thumbnail format gets the representation's size here.
 */
class ThumbnailTileManifestParser : DashManifestParser() {

    override fun buildFormat(
        id: String?,
        containerMimeType: String?,
        width: Int,
        height: Int,
        frameRate: Float,
        audioChannels: Int,
        audioSamplingRate: Int,
        bitrate: Int,
        language: String?,
        roleDescriptors: List<Descriptor>,
        accessibilityDescriptors: List<Descriptor>,
        codecs: String?,
        essentialProperties: List<Descriptor>,
        supplementalProperties: List<Descriptor>
    ): Format {
        val format = super.buildFormat(
            id, containerMimeType, width, height, frameRate, audioChannels, audioSamplingRate, bitrate,
            language, roleDescriptors, accessibilityDescriptors, codecs, essentialProperties, supplementalProperties
        )
        val tile = essentialProperties.lastOrNull { it.schemeIdUri == "http://dashif.org/thumbnail_tile" }
            ?.value?.split("x") ?: return format
        val columns = tile.getOrNull(0)?.toIntOrNull() ?: return format
        val rows = tile.getOrNull(1)?.toIntOrNull() ?: return format
        return format.buildUpon().setWidth(width).setHeight(height).setMetadata(Metadata(ThumbnailTileLayout(columns, rows))).build()
    }
}

/**
 * The tile layout of a thumbnail format: columns and rows of thumbnails in one image.
 */
data class ThumbnailTileLayout(val columns: Int, val rows: Int) : Metadata.Entry {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(columns)
        dest.writeInt(rows)
    }
}

/**
 * The thumbnail tile layout as (columns, rows), or null when the manifest gives none.
 */
val Format.tileLayout: IntArray?
    get() {
        val entries = metadata ?: return null
        for (i in 0 until entries.length()) {
            val entry = entries.get(i)
            if (entry is ThumbnailTileLayout) {
                return intArrayOf(entry.columns, entry.rows)
            }
        }
        return null
    }
