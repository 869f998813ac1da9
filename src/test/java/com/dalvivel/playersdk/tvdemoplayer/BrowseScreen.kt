package com.dalvivel.playersdk.tvdemoplayer

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import com.dalvivel.localserver.LocalServer
import com.dalvivel.pppconnector.service.FirebaseHelper
import com.dalvivel.start.AppHarness
import com.dalvivel.vosplayertvdemo.AssetItem
import com.dalvivel.vosplayertvdemo.Constants
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment

/** Shared by the app's tests: the browse screen seen through the harness. */

/** A harness with no user signed in (Firebase Auth's stand-in keeps users across tests); json, if given, is the PPP asset list. */
fun newHarness(json: String? = null): AppHarness {
    FirebaseHelper(RuntimeEnvironment.getApplication()).run { listOf(prodApp, devApp) }.forEach { FirebaseAuth.getInstance(it).signOut() }
    if (json == null) return AppHarness()
    val dir = Files.createTempDirectory("ppp").toFile().apply { deleteOnExit() }
    dir.resolve("ppp-assets.json").apply { writeText(json); deleteOnExit() }
    return AppHarness(LocalServer(dataDir = dir).start())
}

val AppHarness.browse: AssetSelectionFragment
    get() = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.assetSelectionFragment) as AssetSelectionFragment

/** The browse rows in order: caption -> items. */
fun AppHarness.rows(): Map<String, List<Any>> = browse.adapter.let { rows -> (0 until rows.size()).map { rows.get(it) as ListRow } }
    .associate { row -> row.headerItem.name to (0 until row.adapter.size()).map { row.adapter.get(it) } }

fun AppHarness.waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) = waitUntil(timeoutMs, what, done)

/** Waits until the browse screen has built its rows (the spinner is hidden after the last row). */
fun AppHarness.waitForRows() = waitFor("rows") { activity.findViewById<View>(R.id.loading).visibility == View.GONE && "Custom URL" in rows() }

/** Logs in from the browse screen, as job 4 does, and waits for the rows that follow. */
fun AppHarness.login(name: String) {
    clickText("Login")
    waitFor("login code") { activity is LoginActivity && activity.findViewById<TextView>(R.id.code).text.isNotEmpty() }
    approve(name)
    waitFor("browse screen") { activity is AssetSelectionActivity }
    waitForRows()
}

/** The asset that the foreground PlaybackActivity was started with. */
val AppHarness.playing: AssetItem
    get() = Gson().fromJson((activity as PlaybackActivity).intent.getStringExtra(Constants.INTENT_EXTRA_ASSET_ITEM), AssetItem::class.java)
