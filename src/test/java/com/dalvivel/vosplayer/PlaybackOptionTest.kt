/*
 * Checks that a PlaybackOption sent through a Parcel and read back keeps only its preferred
 * subtitle language.
 */
package com.dalvivel.vosplayer

import android.os.Parcel
import com.dalvivel.vosplayer.analytics.options.AnalyticsOptions
import com.dalvivel.vosplayer.analytics.options.ContentOptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackOptionTest {
    @Test
    fun parcelRoundTripKeepsOnlyTheSubtitleLanguage() {
        val parcel = Parcel.obtain()
        // The option is written with analytics options and 3000L as well as "fr".
        parcel.writeParcelable(PlaybackOption(AnalyticsOptions(ContentOptions("T")), "fr", 3000L), 0)
        parcel.setDataPosition(0)
        val back = parcel.readParcelable(PlaybackOption::class.java.classLoader, PlaybackOption::class.java)
        // The comparison value sets only the subtitle language, so every other field must come
        // back at its constructor default.
        assertEquals(PlaybackOption(preferredSubtitleLanguage = "fr"), back)
        parcel.recycle()
    }
}
