/*
 * Checks that AdMetadataLoader.load takes its data range from an in-process HTTP server, and asks
 * again with a start parameter when the MPD time falls outside the first range. The handler
 * records every query. It answers with a 4000 ms range that begins at the requested start, or at
 * 1000 when there is none. The suspend call runs on an Unconfined scope while the test pumps the
 * paused main looper, where Volley delivers responses, until the result completes.
 */
package com.dalvivel.vosplayer.addon.csab.tracking.util

import android.os.Looper
import com.android.volley.toolbox.Volley
import com.dalvivel.vosplayer.addon.csab.tracking.model.EventManifest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdMetadataLoaderTest {
    @Test
    fun parsesTheAdMetadataAndFetchesFromTheMpdTimeWhenItLiesOutsideTheRange() {
        // Ad metadata of a session: 4 s of data from the requested start, or from 1000 ms without one.
        val queries = Collections.synchronizedList(ArrayList<String>())
        // Port 0 lets the system choose a free port, which the URL reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/metadata") { exchange ->
            queries.add(exchange.requestURI.query)
            // A query without start=, such as sessid=s1, yields the range 1000 to 5000.
            val start = Regex("start=(\\d+)").find(exchange.requestURI.query)?.groupValues?.get(1)?.toLong() ?: 1000
            val body = """{"dataRange":{"start":$start,"end":${start + 4000}},"events":[]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication())
        fun load(mpdTime: Long): EventManifest {
            val url = "http://127.0.0.1:${server.address.port}/metadata"
            val result = CoroutineScope(Dispatchers.Unconfined).async { AdMetadataLoader.load(queue, url, "s1", mpdTime) }
            // In PAUSED looper mode posted work runs only when the looper is idled, so the loop
            // alternates idling with short sleeps that give Volley's network thread time to
            // finish.
            while (!result.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return runBlocking { result.await() }
        }
        try {
            assertEquals(EventManifest.DataRange(1000, 5000), load(5000).dataRange)
            assertEquals(listOf("sessid=s1"), queries)
            // 9000 lies past 5000, so the loader first gets 1000..5000 again and then asks with
            // start=9000, which gives 9000..13000.
            assertEquals(EventManifest.DataRange(9000, 13000), load(9000).dataRange)
            assertEquals(listOf("sessid=s1", "sessid=s1", "sessid=s1&start=9000"), queries)
        } finally {
            // Stopping both in finally ends their threads even when an assertion fails.
            queue.stop()
            server.stop(0)
        }
    }
}
