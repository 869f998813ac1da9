/*
 * Drives the whole app on Robolectric with a paused looper and a landscape TV screen. Each test
 * launches a harness against a local server and works the screens by clicking texts and pressing
 * keys. Base URLs come from system properties read at each use, so tests redirect environments
 * mid-run. close() clears them and frees the gate.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ListRow
import com.dalvivel.pppconnector.service.FirebaseHelper
import com.dalvivel.pppconnector.service.ProfileService
import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayer.DrmInfo
import com.dalvivel.vosplayertvdemo.AssetItem
import com.dalvivel.vosplayertvdemo.Constants
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Semaphore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import unnamed.Profile

/** Jobs 1 and 3-7: the app from its launcher activity, with the local server. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppJobsTest {
    /**
     * Set by start() or, in the last test, directly; close() needs it set.
     */
    private lateinit var app: AppHarness
    /**
     * Only the last test creates it; elsewhere it stays null and close() skips it.
     */
    private var slow: HttpServer? = null
    /**
     * Zero permits: each request to the slow server blocks in acquire until the test releases one.
     */
    private val gate = Semaphore(0)

    @After
    fun close() {
        // Left set, these properties would redirect later tests, since they are read at each use.
        System.clearProperty("vos.baseUrl.development")
        System.clearProperty("vos.baseUrl.production")
        // Frees up to nine handlers still waiting in acquire, so none stays blocked after the
        // test.
        gate.release(9)
        slow?.stop(0)
        app.close()
    }

    /**
     * A null json keeps the default asset list; waiting for rows makes each test start on a loaded
     * browse screen.
     */
    private fun start(json: String? = null) {
        app = newHarness(json).launch()
        app.waitForRows()
    }

    /**
     * Entries read like "GET /ppp/assets -> 200", with " (user <name>)" appended when a signed-in
     * user's token was sent.
     */
    private fun pppRequests() = app.server.requestLog.filter { "/ppp/assets" in it }

    @Test
    fun browseShowsTitleAndRows() {
        start()
        assertTrue("VOS Demo Player" in app.visibleTexts())
        val rows = app.rows()
        assertEquals(listOf("Local VOD", "Local Live", "Live Channels", "Default media", "Custom URL"), rows.keys.toList())
        assertEquals(6, rows.getValue("Local VOD").size)
        assertEquals(listOf("Channel 1 (Live DASH)", "Channel 2 (DASH)", "Channel 3 (HLS)"), rows.getValue("Live Channels").map { (it as AssetItem).name })
        assertEquals(Constants.DEFAULT_ASSETS, rows["Default media"])
        // No profile is stored yet, so ProfileService reads PRODUCTION and the development marker
        // stays hidden.
        assertEquals(View.GONE, app.activity.findViewById<View>(R.id.devMode).visibility)
    }

    @Test
    fun customUrlIsPlayedAndPrefilledNextTime() {
        start()
        val url = app.server.baseUrl + "/media/hls/index.m3u8"
        app.clickText("Custom URL")
        // Empty on first use; the last assert checks the same field holds the played URL on the
        // next visit.
        assertEquals("", (app.activity as CustomUrlActivity).editText.text.toString())
        app.type(url)
        app.pressKey("KEYCODE_ENTER")
        assertEquals(AssetItem("Custom URL", listOf(url)), app.playing)
        // Proves the player actually fetched the playlist from the local server.
        app.waitFor("the playlist request") { "GET /media/hls/index.m3u8 -> 200" in app.server.requestLog }
        // Back hides the leanback controls while they show, then leaves.
        app.waitFor("the browse screen") { if (app.activity is PlaybackActivity) app.back(); app.activity is AssetSelectionActivity }
        app.clickText("Custom URL")
        assertEquals(url, (app.activity as CustomUrlActivity).editText.text.toString())
    }

    @Test
    fun loginShowsCodeSignsInAndReloadsRowsWithTheUsersToken() {
        start()
        app.clickText("Login")
        // Four capitals, a hyphen and four more, such as "ABCD-EFGH".
        app.waitFor("login code") { app.activity.findViewById<TextView>(R.id.code).text.matches(Regex("[A-Z]{4}-[A-Z]{4}")) }
        assertEquals(app.server.baseUrl + "/activate", app.activity.findViewById<TextView>(R.id.url).text.toString())
        assertNotNull((app.activity.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap)
        app.approve("Ada Lovelace")
        app.waitFor("browse screen") { app.activity is AssetSelectionActivity }
        app.waitForRows()
        assertTrue(app.visibleTexts().containsAll(listOf("Logout", "Logged in as Ada Lovelace")))
        // The server appends the user's name to the log entry, which shows the reloaded list
        // carried that user's token.
        assertTrue(pppRequests().last().endsWith("(user Ada Lovelace)"))
        assertTrue("Local VOD" in app.rows())
    }

    @Test
    fun logoutFromTheSameButton() {
        start()
        app.login("Ada Lovelace")
        val requests = pppRequests().size
        app.clickText("Logout")
        app.waitForRows()
        assertTrue("Login" in app.visibleTexts())
        assertEquals(View.INVISIBLE, app.activity.findViewById<View>(R.id.loginInfo).visibility)
        // Exactly one new request and no user suffix: the reload after logout sends no token.
        assertEquals(listOf("GET /ppp/assets -> 200"), pppRequests().drop(requests))
    }

    @Test
    fun settingsSwitchToDevelopment() {
        start()
        // Set before the switch, so the development reload goes to the local server under /dev.
        System.setProperty("vos.baseUrl.development", app.server.baseUrl + "/dev")
        app.clickText("Settings")
        app.clickText("Environment")
        app.clickText("Development")
        app.waitForRows()
        // A fresh ProfileService on the same preferences file reads what the settings screen
        // stored.
        assertEquals(Profile.DEVELOPMENT, ProfileService(app.activity, Constants.PREFS_NAME).profile)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.devMode).visibility)
        assertEquals("GET /dev/ppp/assets -> 200", pppRequests().last())
        // The live channels were read through the development Firebase app, which signed in anonymously.
        assertNotNull(FirebaseAuth.getInstance(FirebaseHelper(RuntimeEnvironment.getApplication()).devApp).currentUser)
        assertTrue("Local VOD" in app.rows())
    }

    @Test
    fun pppAssetCarriesUserTokenDrmInfoAndCsabConfig() {
        // "{server}" and "{user}" are placeholders; the asserts below expect the server's base URL
        // and the signed-in user's ID token in their place.
        start("""{"Mine": [{"name": "Mine", "urls": ["{server}/media/dash/manifest.mpd?user={user}"], "isLowLatency": true,
            "drmInfo": {"drmScheme": "widevine", "drmLicenseUrl": "{server}/drm/license", "drmKeyRequestProperties": {"X-Custom": "demo"},
            "drmKeyRotation": true}, "csabConfig": {"palEnabled": true}}]}""")
        app.login("Ada Lovelace")
        // The cached ID token, which must match the one put into the URL.
        val token = FirebaseAuth.getInstance(FirebaseHelper(RuntimeEnvironment.getApplication()).prodApp).currentUser!!.getIdToken(false).result.token
        app.clickText("Mine")
        val item = app.playing
        val base = app.server.baseUrl
        assertEquals(listOf("$base/media/dash/manifest.mpd?user=$token"), item.urls)
        assertTrue(item.isLowLatency)
        // Scheme, license URL, headers from drmKeyRequestProperties and key rotation, as
        // buildDrmInfo reads them from drmInfo.
        assertEquals(DrmInfo(DrmInfo.DrmScheme.WIDEVINE, "$base/drm/license", mutableMapOf("X-Custom" to "demo"), true), item.drmInfo)
        assertTrue(item.csabConfig!!.palEnabled)
    }

    @Test
    fun aNewRowLoadOrTheScreensEndStopsTheLoadInFlight() {
        // Production's PPP list comes from a server that fails once let through by the gate.
        slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Each request waits for a permit, then gets 503 with no body (length -1).
            createContext("/") { gate.acquire(); it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        // Set before launch, so the first production load goes to the gated server.
        System.setProperty("vos.baseUrl.production", "http://127.0.0.1:${slow!!.address.port}")
        // The first load waits at the gate while the switch starts the next one.
        app = newHarness().launch()
        app.clickText("Settings")
        app.clickText("Environment")
        app.clickText("Development")
        app.waitForRows()
        // Lets the stale production load fail only after the development rows are shown.
        gate.release()
        // Gives a late result from that load time to alter the rows if it were going to.
        app.waitMs(1000)
        val rows = app.browse.adapter
        // The development rows survive, so the failed stale load neither cleared nor replaced
        // them.
        assertEquals(listOf("Local VOD", "Local Live", "Live Channels", "Default media", "Custom URL"), (0 until rows.size()).map { (rows.get(it) as ListRow).headerItem.name })

        app.clickText("Environment")
        app.clickText("Production")
        // The screen ends while this load waits.
        val pending = app.browse.adapter
        // Closed before the gate opens, so the response arrives after the screen has ended.
        app.close()
        gate.release()
        app.waitMs(1000)
        // Nothing was added to the adapter once the screen ended.
        assertEquals(0, pending.size())
    }
}
