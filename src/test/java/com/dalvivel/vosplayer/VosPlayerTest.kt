/*
 * PlayerHost is an activity that shows a VosPlayerFragment from a layout chosen by its intent.
 * hostPlayer launches it through AppHarness and records each player event as a string in a
 * synchronized list. textLanguage reads which text track ExoPlayer has selected. VosPlayerTest
 * loads media from the harness's local server and checks events, state, metrics, retries,
 * slow-segment warnings, the VSP proxy add-on, DRM errors, SCTE-35 cues, overlays and thumbnail
 * tiles. DeviceWithoutWidevine shadows MediaDrm so that Widevine is refused. Tests read the shared
 * event list, which the listener appends to, through app.waitUntil and asserts.
 */
package com.dalvivel.vosplayer

import android.content.Intent
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.os.Bundle
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayer.addon.vsp.VspProxyPlayerAddon
import com.dalvivel.vosplayer.analytics.metadata.DefaultMetadataProvider
import com.dalvivel.vosplayer.baseplayer.CorePlayerEventListener
import com.dalvivel.vosplayer.baseplayer.exoplayer.MyExoPlayer
import com.dalvivel.vosplayer.event.LoadEvent
import com.dalvivel.vosplayer.event.PauseEvent
import com.dalvivel.vosplayer.event.PlayingEvent
import com.dalvivel.vosplayer.event.SeekBeginEvent
import com.dalvivel.vosplayer.event.SeekEndEvent
import com.dalvivel.vosplayer.event.StopEvent
import com.dalvivel.vosplayer.net.FileTransfer
import com.dalvivel.vosplayer.scte35.Scte35Event
import com.dalvivel.vosplayer.timeline.MediaTime
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.UUID
import java.util.concurrent.Executors
import com.google.android.exoplayer2.C
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Hosts the SDK's VosPlayerFragment from one of the app's layouts (the intent's "layout" extra). */
class PlayerHost : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "layout" extra the fragment comes from playback_activity.
        setContentView(intent.getIntExtra("layout", com.dalvivel.playersdk.tvdemoplayer.R.layout.playback_activity))
    }

    /**
     * single() fails unless the layout holds exactly one VosPlayerFragment.
     */
    val fragment get() = supportFragmentManager.fragments.filterIsInstance<VosPlayerFragment>().single()
}

/** Hosts a player in [app] and records its events as "name" or "name:detail". */
fun hostPlayer(app: AppHarness, layout: Int? = null): Pair<VosPlayer, MutableList<String>> {
    // The layout extra is set only when a layout is given, so the activity's default layout
    // applies otherwise.
    app.launch(Intent(RuntimeEnvironment.getApplication(), PlayerHost::class.java).apply { layout?.let { putExtra("layout", it) } })
    val player = (app.activity as PlayerHost).fragment.player
    // Each add and each read synchronizes on the list, since listener callbacks and the test's
    // waits both use it.
    val events = Collections.synchronizedList(ArrayList<String>())
    player.addPlayerEventListener(object : PlayerEventListener {
        override fun onLoad(event: LoadEvent) { events.add("load:" + event.mediaInfo.title) }
        override fun onPlaying(event: PlayingEvent) { events.add("playing") }
        override fun onPaused(event: PauseEvent) { events.add("paused") }
        override fun onStopped(event: StopEvent) { events.add("stopped") }
        override fun onSeekBegin(event: SeekBeginEvent) { events.add("seekBegin") }
        override fun onSeekEnd(event: SeekEndEvent) { events.add("seekEnd") }
        override fun onError(error: PlaybackError) { events.add("error:${error.code}:${error.message}") }
        override fun onPlaybackRetryMessage(message: String) { events.add("retry:$message") }
        override fun onScte35EventReceived(event: Scte35Event) { events.add("scte35Received:${event.presentationTimeUs}") }
        override fun onScte35EventStarted(event: Scte35Event) { events.add("scte35Started:${event.presentationTimeUs}") }
        override fun onFileTransferStarted(transfer: FileTransfer) { events.add("transferStarted:${transfer.status.url}") }
        override fun onFileTransferStopped(transfer: FileTransfer) { events.add("transferStopped:${transfer.status.url}:${transfer.status.byteTotal}") }
    })
    return player to events
}

/** The language of the text track that ExoPlayer plays (its renderer 2), or null when text is off. */
fun textLanguage(player: VosPlayer): String? =
    (player.playerView.player as MyExoPlayer).player.currentTrackSelections[2]?.getFormat(0)?.language

/** Jobs 14 to 19: the VosPlayer API through VosPlayerFragment, VosPlayerImpl and ExoPlayer on the local server. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class VosPlayerTest {
    private val app = AppHarness()
    private val media = app.server.baseUrl + "/media"
    /**
     * hostPlayer runs in the field initializer, so every test starts with the activity launched
     * and the event listener attached.
     */
    private val hosted = hostPlayer(app)
    private val player = hosted.first
    private val events = hosted.second

    @After
    fun close() = app.close()

    /**
     * drmInfo is null unless a test passes it.
     */
    private fun load(title: String, vararg urls: String, drmInfo: DrmInfo? = null) =
        player.load(MediaInfo.Builder().title(title).urls(*urls).drmInfo(drmInfo).build())

    private fun waitForEvent(event: String) = app.waitUntil { events.contains(event) }

    @Test
    fun apiLoadsPlaysPausesSeeksAndStopsWithItsEventsAndState() {
        load("VOD", "$media/dash/manifest.mpd")
        waitForEvent("playing")
        assertEquals("load:VOD", events.first())
        // The 6 s VOD has a DVR window from 0 to 6 000 ms.
        assertEquals(DvrWindowInfo(null, 0, 6000), player.dvrWindow)
        assertEquals(6000, player.mediaDurationMs)
        // The 130 000 bps bitrate is the 0.13 Mbps shown in the controls test's video profile
        // label.
        assertEquals(130000.0, player.bitrate, 0.0)
        assertEquals(320 to 180, player.width to player.height)
        assertTrue(player.throughput > 0 && player.bufferAhead != null)
        // Playing to the end fires stopped and leaves the state IDLE, with the playhead at least 5
        // 990 ms.
        waitForEvent("stopped")
        assertEquals(PlaybackState.IDLE, player.playbackState)
        assertTrue(player.playhead!!.mediaPresentationTimeMs >= 5990)

        // Clearing the list makes the following checks see only events from the seek onward.
        events.clear()
        player.seekTo(MediaTime.fromMediaPresentationTime(2000))
        waitForEvent("playing")
        assertTrue(events.containsAll(listOf("seekBegin", "seekEnd")))
        player.pause()
        assertEquals(PlaybackState.PAUSED, player.playbackState)
        assertEquals("paused", events.last())
        // Paused, the position stays where the seek landed.
        player.seekTo(MediaTime.fromMediaPresentationTime(4000))
        // Two seekEnd events since the clear means the paused seek has finished.
        app.waitUntil { events.count { it == "seekEnd" } == 2 }
        assertEquals(4000, player.playhead!!.mediaPresentationTimeMs)
        player.play()
        app.waitUntil { events.last() == "playing" }
        player.stop()
        assertEquals(PlaybackState.IDLE, player.playbackState)
        assertEquals("stopped", events.last())

        // Paused at the start, a forward seek goes through.
        load("VOD", "$media/dash/manifest.mpd")
        player.pause()
        app.waitUntil { player.playhead != null && player.mediaDurationMs > 0 }
        player.seekTo(MediaTime.fromMediaPresentationTime(3000))
        app.waitUntil(what = "the seek") { player.playhead!!.mediaPresentationTimeMs == 3000L }

        // A fragment added from code, with no layout attributes, builds its player.
        val added = VosPlayerFragment()
        (app.activity as PlayerHost).supportFragmentManager.beginTransaction().add(android.R.id.content, added).commitNow()
        assertNotNull(added.player.playerView.player)
    }

    @Test
    fun aUrlThatKeepsFailingIsRetriedUpToTheMaxCountThenReportedAsAnError() {
        load("Missing", "$media/dash/missing.mpd")
        app.waitUntil { events.any { it.startsWith("error:") } }
        assertEquals(PlaybackState.ERROR, player.playbackState)
        val retry = events.filter { it.startsWith("retry:") || it.startsWith("error:") }
        // The failure yields exactly three entries: a retry naming the URL, a notice that the
        // retry limit is reached, and a final HTTP error.
        assertEquals(3, retry.size)
        assertTrue(retry[0], retry[0].startsWith("retry:Retry with URL: $media/dash/missing.mpd, reason: Error found: "))
        assertEquals("retry:Already reached maximum retry count", retry[1])
        assertTrue(retry[2], retry[2].startsWith("error:HTTP_REQUEST_ERROR:"))
    }

    @Test
    fun slowSegmentsAreWarnedToDomainLogListenersUntilCleared() {
        // An origin in front of the local server that holds two video segments back for 2.5 s each
        // of the player's clock (Robolectric's, which the harness advances).
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler waits on SystemClock, which is Robolectric's clock, and polls it every 5 ms.
        // A held request is released only after the harness has advanced that clock by 2.5 s; the
        // handler then fetches the file from the local server and relays it.
        slow.createContext("/") { exchange ->
            val until = SystemClock.elapsedRealtime() + 2500
            while (exchange.requestURI.path.matches(Regex(".*/seg-0-[23].m4s")) && SystemClock.elapsedRealtime() < until) Thread.sleep(5)
            val bytes = URL(app.server.baseUrl + exchange.requestURI).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // A cached thread pool lets other requests go through while a segment is held.
        slow.executor = Executors.newCachedThreadPool()
        slow.start()
        val logs = Collections.synchronizedList(ArrayList<String>())
        try {
            player.addDomainLogListener { message, _ -> logs.add(message) }
            load("Slow", "http://127.0.0.1:${slow.address.port}/media/dash/manifest.mpd")
            app.waitUntil { logs.isNotEmpty() }
            // The listener is removed right after the first warning, so the second slow segment
            // cannot add a log.
            player.clearDomainLogListener()
            assertTrue(logs.toString(), logs.single().matches(Regex(
                "WARN Segment: seg-0-2.m4s has load time longer than segment duration. Load time:[\\d.]+s SegmentDuration:2.0s")))
            app.waitUntil { app.server.requestLog.any { "seg-0-3" in it } }
            app.waitMs(500)
            // After seg-0-3 has been requested and 500 ms more have passed, the log still holds
            // one entry.
            assertEquals(1, logs.size)
        } finally {
            player.clearDomainLogListener()
            slow.stop(0)
        }
    }

    @Test
    fun vspProxyServesThePlayerFromTheUpstreamOriginAndReportsTransfers() {
        player.addAddon(VspProxyPlayerAddon())
        val info = MediaInfo.Builder().title("VSP").urls("$media/dash/manifest.mpd").build()
        player.load(info)
        waitForEvent("playing")
        // The add-on rewrites the MediaInfo's URL in place to a localhost proxy address, which the
        // player then uses as its source.
        val proxied = info.urls[0]
        assertTrue(proxied, proxied.matches(Regex("http://localhost:\\d+/media/dash/manifest.mpd")))
        assertEquals(proxied, player.playerView.player!!.sourceUri)
        // The upstream local server's log shows that the proxy fetched the manifest and the init
        // segment.
        assertTrue(app.server.requestLog.containsAll(listOf("GET /media/dash/manifest.mpd -> 200", "GET /media/dash/init-0.m4s -> 200")))
        val init = "$media/dash/init-0.m4s"
        val size = File("stubs/media/dash/init-0.m4s").length()
        // Transfer events name the upstream URL and end with the file's byte size.
        assertTrue(events.containsAll(listOf("transferStarted:$init", "transferStopped:$init:$size")))

        // Job 19: the analytics metadata names the caller's URL and the add-on's state.
        val metadata = DefaultMetadataProvider(player).provideMetadata(info, null)
        // The metadata reports the caller's original URL, not the proxy's.
        assertEquals(listOf("VSP", "$media/dash/manifest.mpd", "enabled"), listOf(metadata["name"], metadata["url"], metadata["vsp"]))
    }

    @Test
    @Config(shadows = [DeviceWithoutWidevine::class])
    fun clearKeyPlaysWithLocalKeysAndASchemeTheDeviceLacksIsAProtectedContentError() {
        val keys = """{"keys":[],"type":"temporary"}""".toByteArray()
        load("ClearKey", "$media/dash/manifest.mpd", drmInfo = DrmInfo.Builder().scheme(DrmInfo.DrmScheme.CLEARKEY).clearKeys(keys).build())
        waitForEvent("playing")
        load("Widevine", "$media/dash/manifest.mpd", drmInfo = DrmInfo(DrmInfo.DrmScheme.WIDEVINE, app.server.baseUrl + "/drm/license"))
        // The DRM error is already the last event right after load returns, without waiting.
        assertEquals("error:DRM_PROTECTED_CONTENT:Error initializing DRM, device does not support widevine", events.last())
        assertEquals(PlaybackState.ERROR, player.playbackState)
    }

    @Test
    fun scte35EventsGraphicOverlaysAndThumbnailTilesComeFromTheManifest() {
        val overlays = Collections.synchronizedList(ArrayList<String>())
        load("SCTE-35", "$media/dash/manifest-scte35.mpd")
        val core = player.playerView.player!!
        core.addEventListener(object : CorePlayerEventListener {
            override fun onGraphicOverlayChanged(payload: JSONArray, offsetMs: Int) { overlays.add("$payload") }
            override fun onNextGraphicOverlayChanged(payload: JSONArray) { overlays.add("next $payload") }
        })
        // Overlay changes are reported only once monitoring is started.
        core.monitorGraphicOverlayChange()
        app.waitUntil { events.contains("stopped") }
        // The first two overlay callbacks are the current overlay and the next one.
        assertEquals(listOf("""[{"playTime":0,"text":"Overlay one"}]""", """next [{"playTime":3000,"text":"Overlay two"}]"""), overlays.take(2))
        val cue = player.allScte35Events.single()
        // There is one cue, with id 1, lasting 2 s and starting at 2 s, both in microseconds.
        assertEquals(listOf(1L, 2_000_000L, 2_000_000L), listOf(cue.id, cue.durationUs, cue.presentationTimeUs))
        assertTrue(events.toString(), events.containsAll(listOf("scte35Received:2000000", "scte35Started:2000000")))

        // Paused in an overlay event of a second period, the refresh due 600 ms later at the event's end comes.
        val mpd = File("stubs/media/dash/manifest.mpd").readText()
        // The first period's adaptation sets are copied so that the added second period has the
        // same media.
        val sets = mpd.substring(mpd.indexOf("<AdaptationSet"), mpd.indexOf("</Period>"))
        load("Two periods", app.serveManifest("periods.mpd", mpd.replace("PT6S\"", "PT12S\"").replace("</Period>", """</Period><Period id="1" start="PT6S">
            <EventStream schemeIdUri="urn:dalvivel:dash:overlayinfo:json" timescale="1000"><Event presentationTime="1000" duration="1000" id="3">[{"playTime":1000,"text":"Overlay three"}]</Event></EventStream>$sets</Period>""")))
        player.pause()
        app.waitUntil { player.playhead != null && player.mediaDurationMs > 0 }
        app.waitMs(3500) // the last media's pending refreshes
        overlays.clear()
        // 7 500 ms lies 1 500 ms into the second period, which starts at 6 s. That is inside the
        // event that runs from 1 000 to 2 000 ms of that period.
        player.seekTo(MediaTime.fromMediaPresentationTime(7500))
        app.waitUntil { overlays.isNotEmpty() }
        app.waitMs(300)
        // Overlays from the first 300 ms after the seek are set aside, so the assert needs
        // "Overlay three" to arrive again in the later 500 ms.
        val shown = overlays.size
        app.waitMs(500)
        assertTrue("$shown $overlays", """[{"playTime":1000,"text":"Overlay three"}]""" in overlays.drop(shown))

        // The thumbnails: an image adaptation set with a DASH-IF tile layout, served by a second origin.
        load("Thumbnails", app.serveManifest("thumbs.mpd", mpd
            .replace("</Period>", """<AdaptationSet id="4" contentType="image" mimeType="image/jpeg">
                <SegmentTemplate media="tile-${'$'}Number${'$'}.jpg" duration="6" startNumber="1"/>
                <Representation id="t" bandwidth="10000" width="1600" height="900">
                <EssentialProperty schemeIdUri="http://dashif.org/thumbnail_tile" value="5x4"/></Representation></AdaptationSet></Period>""")))
        app.waitUntil { core.thumbnailTileInfo != null }
        val tiles = core.thumbnailTileInfo!!
        assertArrayEquals(intArrayOf(5, 4), tiles.layout)
        assertArrayEquals(intArrayOf(1600, 900), tiles.dimension)
        // A segment duration of 6 with no timescale gives 6 000 000 µs per tile period.
        assertEquals(6_000_000L, tiles.periodDurationUs)
    }
}

/** A device without a Widevine CDM: Robolectric has no MediaDrm, so creating one always works otherwise. */
@Implements(MediaDrm::class)
class DeviceWithoutWidevine {
    /**
     * The MediaDrm object that the shadowed constructor is building.
     */
    @RealObject
    private lateinit var drm: MediaDrm

    @Implementation
    protected fun __constructor__(uuid: UUID) {
        // Refusing the Widevine UUID makes the player see an unsupported scheme; any other UUID
        // goes on to the real constructor.
        if (uuid == C.WIDEVINE_UUID) throw UnsupportedSchemeException("no Widevine CDM")
        Shadow.invokeConstructor(MediaDrm::class.java, drm, ClassParameter.from(UUID::class.java, uuid))
    }
}
