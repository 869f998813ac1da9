/*
 * Robolectric tests of the device-code login screen, each driving the app through a harness built
 * by newHarness with no user signed in. The local server's request log shows the token polls,
 * approve plays the person who enters the code, and the production Firebase app's current user
 * confirms the sign-in. The server-error test points the production base URL at its own
 * HttpServer, and close clears that property and stops that server after each test.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.content.Intent
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.dalvivel.pppconnector.service.FirebaseHelper
import com.dalvivel.start.AppHarness
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** LoginActivity's polling for the device token. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LoginActivityTest {
    private val app: AppHarness = newHarness()
    /**
     * Set only by the server-error test; close stops it when it is set.
     */
    private var failing: HttpServer? = null

    @After
    fun close() {
        System.clearProperty("vos.baseUrl.production")
        failing?.stop(0)
        app.close()
    }

    private fun user() = FirebaseAuth.getInstance(FirebaseHelper(RuntimeEnvironment.getApplication()).prodApp).currentUser

    private fun polls() = app.server.requestLog.filter { "/auth/device/token" in it }

    /**
     * Counts live Volley NetworkDispatcher threads, so a test can see whether request queues
     * started for polling are stopped again.
     */
    private fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    private fun code() = app.activity.findViewById<TextView>(R.id.code).text.toString()

    @Test
    fun pollsWhilePendingThenSignsInWithTheToken() {
        app.launch().waitForRows()
        val threads = dispatchers()
        app.clickText("Login")
        app.waitFor("two pending polls") { polls().size >= 2 }
        // Every poll before approval got 400, the pending answer, and no other status appears.
        assertEquals(listOf("POST /auth/device/token -> 400"), polls().distinct())
        // At most four dispatcher threads more than before Login may remain, so repeated polls
        // must not leave their queues running.
        app.waitFor("the request queues to stop") { dispatchers() <= threads + 4 }
        assertTrue(app.activity is LoginActivity)
        app.approve("Grace Hopper")
        app.waitFor("the browse screen") { app.activity is AssetSelectionActivity }
        // After approval the last poll got 200, and that token signs the user in.
        assertEquals("POST /auth/device/token -> 200", polls().last())
        assertEquals("Grace Hopper", user()!!.displayName)
    }

    @Test
    fun aLoginLeftAndReturnedToGetsANewCodeAndSignsIn() {
        app.launch().waitForRows()
        app.clickText("Login")
        app.waitFor("login code") { code().isNotEmpty() }
        val first = code()
        app.launch(Intent(app.activity, CustomUrlActivity::class.java))
        app.back()
        // Leaving for another activity and coming back must show a code that differs from the
        // first one.
        app.waitFor("a new code") { app.activity is LoginActivity && code() != first }
        app.approve("Grace Hopper")
        app.waitFor("the browse screen") { app.activity is AssetSelectionActivity }
        assertEquals("Grace Hopper", user()!!.displayName)
    }

    @Test
    fun aServerErrorEndsThePolling() {
        val tokenPolls = AtomicInteger()
        failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val code = exchange.requestURI.path.endsWith("/auth/device/code")
                if (!code) tokenPolls.incrementAndGet()
                // The code endpoint gets a well-formed answer with interval 1; every other path,
                // the token polls included, gets 503 with an empty object.
                val body = (if (code) """{"verificationUri": "v", "verificationUriQr": "v", "userCode": "ABCD-EFGH", "deviceCode": "d", "interval": 1}""" else "{}").toByteArray()
                exchange.sendResponseHeaders(if (code) 200 else 503, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        app.launch().waitForRows()
        // Set after the browse screen has loaded, so the login requests that follow go to the
        // failing server.
        System.setProperty("vos.baseUrl.production", "http://127.0.0.1:${failing!!.address.port}")
        app.clickText("Login")
        app.waitFor("the first poll") { tokenPolls.get() == 1 }
        app.waitMs(3000)
        // With a one-second interval, three more seconds would bring about three further polls if
        // polling went on; the count stays at one.
        assertEquals(1, tokenPolls.get())
        assertTrue(app.activity is LoginActivity && !app.activity.isFinishing)
        // No sign-in happened, so the current user is still anonymous.
        assertTrue(user()!!.isAnonymous)
    }
}
