/*
 * Tests the map that DefaultMetadataProvider.provideMetadata builds from a MediaInfo and an
 * optional PlaybackOption, for a player on a Robolectric view. Base entries come from the media
 * info, and a content title in the analytics options replaces the name. The metadata of each added
 * addon is then merged in, with later addons overriding earlier ones. The SDK version entry keeps
 * its own value whatever an addon supplies.
 */
package com.dalvivel.vosplayer.analytics.metadata

import com.dalvivel.vosplayer.DrmInfo
import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackOption
import com.dalvivel.vosplayer.VosPlayerImpl
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.analytics.options.AnalyticsOptions
import com.dalvivel.vosplayer.analytics.options.ContentOptions
import com.dalvivel.vosplayer.baseplayer.exoplayer.MyExoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DefaultMetadataProviderTest {
    private val player = VosPlayerImpl(MyExoPlayerView(RuntimeEnvironment.getApplication()))
    private val provider = DefaultMetadataProvider(player)

    /**
     * Registers on the shared player an addon whose getMetadata returns the given pairs, and the
     * provider's later results include them.
     */
    private fun addon(vararg pairs: Pair<String, String>) = player.addAddon(object : PlayerAddon {
        override fun getMetadata() = mapOf(*pairs)
    })

    @Test
    fun baseValuesComeFromTheMediaInfo() {
        val plain = MediaInfo.Builder().urls("http://a/1.mpd", "http://b/1.mpd").title("Title").build()
        // Only the first of the two URLs is reported. drm and lowLatency read disable when no
        // DrmInfo is set and low latency is off, and a null option is accepted.
        assertEquals(mapOf("name" to "Title", "url" to "http://a/1.mpd", "drm" to "disable", "lowLatency" to "disable",
            "vosplayersdk_version" to "0.1.0.0-eng.1977"), provider.provideMetadata(plain, null))

        val protected = MediaInfo.Builder().urls("http://a/1.mpd").isLowLatency(true).drmInfo(DrmInfo()).build()
        // Any DrmInfo, even one built with defaults, switches drm to enable.
        val map = provider.provideMetadata(protected, PlaybackOption())
        assertEquals("enable", map["drm"])
        assertEquals("enable", map["lowLatency"])
    }

    @Test
    fun contentTitleThenAddonsThenVersionTakePrecedence() {
        val info = MediaInfo.Builder().urls("http://a/1.mpd").title("Title").build()
        val option = PlaybackOption(AnalyticsOptions(ContentOptions(title = "Content")))
        assertEquals("Content", provider.provideMetadata(info, option)["name"])

        addon("name" to "First", "cdn" to "one")
        // Added after the first addon, its name replaces First while cdn from the first addon
        // stays, and its version key is ignored.
        addon("name" to "Second", "vosplayersdk_version" to "9")
        val map = provider.provideMetadata(info, option)
        assertEquals("Second", map["name"])
        assertEquals("one", map["cdn"])
        assertEquals("0.1.0.0-eng.1977", map["vosplayersdk_version"])
    }
}
