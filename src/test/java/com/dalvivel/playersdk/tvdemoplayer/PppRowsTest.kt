/*
 * Robolectric tests of how the browse screen builds its rows from the PPP asset JSON served by a
 * local server, from the Firestore data file and from its cache. browse closes any earlier
 * harness, starts a new one through newHarness with the given JSON, waits for the rows and reduces
 * them to caption -> item names, so one test can launch several times. The vos.firestoreData
 * property points the Firestore source at a missing file, and close clears it.
 */
package com.dalvivel.playersdk.tvdemoplayer

import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayertvdemo.AssetItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** How the browse screen turns the PPP asset JSON and its sources into rows. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PppRowsTest {
    private var app: AppHarness? = null

    @After
    fun close() {
        System.clearProperty("vos.firestoreData")
        app?.close()
    }

    /** Caption -> names of the items (the Custom URL card shows as null). */
    private fun browse(json: String?): Map<String, List<String?>> {
        app?.close()
        app = newHarness(json).launch().apply { waitForRows() }
        return app!!.rows().mapValues { row -> row.value.map { (it as? AssetItem)?.name } }
    }

    /**
     * The default fields make a complete item; passing fields without urls makes an item that
     * lacks a field.
     */
    private fun asset(name: String, fields: String = """"urls": [], "isLowLatency": false, "drmInfo": {}""") = """{"name": "$name", $fields}"""

    @Test
    fun oneRowPerKeyNoneForAnEmptyArrayAndAMissingFieldStopsTheLaterKeys() {
        val rows = browse("""{"First": [${asset("a")}, ${asset("b")}], "Empty": [], "Second": [${asset("c")}],
            "Broken": [${asset("d")}, ${asset("no urls", """"isLowLatency": false, "drmInfo": {}""")}], "Last": [${asset("e")}]}""")
        // Empty gets no row, and Broken's item without urls drops Broken and every later key
        // (Last), while the fixed rows still follow.
        assertEquals(listOf("First", "Second", "Live Channels", "Default media", "Custom URL"), rows.keys.toList())
        assertEquals(listOf("a", "b"), rows["First"])
    }

    @Test
    fun failedSourcesFallBackToTheCachedRowsWithAToast() {
        // A PPP answer that is no JSON and a missing Firestore file, before anything was cached.
        System.setProperty("vos.firestoreData", "/nonexistent/firestore.json")
        assertEquals(listOf("Default media", "Custom URL"), browse("not json").keys.toList())
        assertTrue(ShadowToast.showedToast("Error when getting PPP assets. Using local cache."))
        assertTrue(ShadowToast.showedToast("Error when getting cached PPP assets"))

        System.clearProperty("vos.firestoreData")
        // A run with both sources working fills the cache; the next run, with a bad PPP answer and
        // no Firestore file, must show the same rows.
        val fresh = browse(null)
        System.setProperty("vos.firestoreData", "/nonexistent/firestore.json")
        ShadowToast.reset()
        val cached = browse("not json")
        assertEquals(fresh, cached)
        assertEquals(listOf("Local VOD", "Local Live", "Live Channels", "Default media", "Custom URL"), cached.keys.toList())
        assertEquals(cached["Live Channels"], app!!.browse.liveChannelAssets.assets.map { it.name })
        assertEquals(ShadowToast.getTextOfLatestToast(), "Error when getting PPP assets. Using local cache.")
        // With rows cached, only the PPP error toast shows, once.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
