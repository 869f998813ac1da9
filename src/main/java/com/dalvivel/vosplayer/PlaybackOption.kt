/*
 * Holds per-load playback options and makes them Parcelable so they can be passed in an Android
 * Parcel. The Parcel constructor and writeToParcel must handle fields in the same order.
 */
package com.dalvivel.vosplayer

import android.os.Parcel
import android.os.Parcelable
import com.dalvivel.vosplayer.analytics.options.AnalyticsOptions

data class PlaybackOption(
    val analyticsOptions: AnalyticsOptions? = null,
    val preferredSubtitleLanguage: String? = null,
    val targetLiveLatencyOverride: Long? = null
) : Parcelable {
    // Only the preferred subtitle language is carried through a Parcel.
    constructor(parcel: Parcel) : this(
        analyticsOptions = null,
        preferredSubtitleLanguage = parcel.readString(),
        targetLiveLatencyOverride = null
    )

    /**
     * Writes one nullable string. The Parcel constructor reads it back, so adding a field means
     * changing both places in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(preferredSubtitleLanguage)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android looks up this static field to rebuild instances. newArray
     * returns an all-null array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<PlaybackOption> {
        override fun createFromParcel(parcel: Parcel): PlaybackOption {
            return PlaybackOption(parcel)
        }

        override fun newArray(size: Int): Array<PlaybackOption?> {
            return arrayOfNulls(size)
        }
    }
}
