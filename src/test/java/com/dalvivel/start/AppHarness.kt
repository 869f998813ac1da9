package com.dalvivel.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.dalvivel.localserver.LocalServer
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

/**
 * Runs the app as a device would, under Robolectric (PAUSED looper): the local server stands in
 * for the backends, the launcher activity is started through its intent, and activities that the
 * foreground activity starts are created from their intents, with results delivered back.
 */
class AppHarness(val server: LocalServer = LocalServer().start()) {
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)
    private val stack = ArrayList<Entry>()
    private var shownToast: Toast? = null
    private val origins = ArrayList<Pair<LocalServer, File>>()
    val activity: Activity get() = stack.last().controller.get()

    init {
        // The app's base-URL setting (unnamed.CommonConstants) and the Firestore data's {server}.
        System.setProperty("vos.baseUrl", server.baseUrl)
        registerDecoders()
    }

    /** Decoders for H.264 video and AAC audio; they pass the samples through, as ExoPlayer only needs buffers. */
    private fun registerDecoders() {
        val avc = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
            CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh).map { level(it, CodecProfileLevel.AVCLevel51) }
        addDecoder("OMX.start.avc.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(avc.toTypedArray())
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)))
        addDecoder("OMX.start.aac.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2))
            .setProfileLevels(arrayOf(level(CodecProfileLevel.AACObjectLC, 0))))
    }

    private fun addDecoder(name: String, caps: MediaCodecInfoBuilder.CodecCapabilitiesBuilder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 19, 1 shl 19) { input, output -> output.put(input) })
    }

    private fun level(profile: Int, level: Int) = CodecProfileLevel().also { it.profile = profile; it.level = level }

    /** Starts the manifest's launcher activity through its intent. */
    fun launch(): AppHarness {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        start(intent.setClassName(info.packageName, info.name), -1)
        return this
    }

    /** Starts an activity through its explicit intent, as another app would. */
    fun launch(intent: Intent): AppHarness = apply { start(intent, -1) }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent, requestCode: Int) {
        stack.lastOrNull()?.controller?.pause()
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack.add(Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode))
        if (stack.size > 1) stack[stack.size - 2].controller.stop()
    }

    /** Follows started activities and finished ones, until the foreground activity is steady. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val top = stack.last()
            val started = shadowOf(top.controller.get()).nextStartedActivityForResult
            if (started != null) {
                start(started.intent, started.requestCode)
            } else if (top.controller.get().isFinishing && stack.size > 1) {
                stack.removeAt(stack.size - 1)
                val prev = stack.last().controller
                top.controller.pause()
                prev.restart()
                val done = shadowOf(top.controller.get())
                if (top.requestCode >= 0) shadowOf(prev.get()).receiveResult(top.intent, done.resultCode, done.resultIntent)
                prev.resume().topActivityResumed(true)
                top.controller.stop().destroy()
            } else return
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Advances the main looper and the clock in small steps, with real time for network and player threads. */
    fun waitMs(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(minOf(10, end - SystemClock.uptimeMillis())))
            Thread.sleep(3)
            settle()
        }
    }

    /** Waits as waitMs does until cond holds; fails, naming what, after timeoutMs of real time. */
    fun waitUntil(timeoutMs: Long = 15_000, what: String = "a condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            waitMs(20)
        }
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The root views of the foreground window: a showing dialog first, then the activity. */
    private fun roots(): List<View> = listOfNotNull(dialog()?.window?.decorView, activity.window.decorView)

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** The nearest clickable view at or above v, under the root. */
    private fun clickable(v: View): View? = generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable }

    /** The clickable view for text: a shown label equal to text, else one containing it. */
    private fun find(text: String): View? {
        val shown = roots().flatMap { views(it).filter(View::isShown) }
        fun label(v: View) = ((v as? TextView)?.text ?: v.contentDescription)?.toString()?.trim()
        return shown.filter { label(it) == text.trim() }.firstNotNullOfOrNull(::clickable)
            ?: shown.filter { label(it)?.contains(text) == true }.firstNotNullOfOrNull(::clickable)
    }

    /** Clicks the view showing text (or its nearest clickable ancestor); scrolls lists to find it. */
    fun clickText(text: String) {
        var view = find(text)
        if (view == null) for (list in roots().flatMap { views(it).filterIsInstance<RecyclerView>().filter(View::isShown) }) {
            for (i in 0 until (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(i)
                waitMs(50)
                view = find(text) ?: continue
                break
            }
            if (view != null) break
        }
        val target = view ?: throw IllegalStateException("no clickable view shows \"$text\"")
        target.requestFocus()
        target.performClick()
        settle()
    }

    /** Presses a key by name (KEYCODE_DPAD_CENTER or DPAD_CENTER): down and up; unhandled arrows move focus. */
    fun pressKey(name: String) {
        val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(now, now, action, code, 0)
            val handled = dialog()?.dispatchKeyEvent(event) ?: activity.dispatchKeyEvent(event)
            val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
            if (!handled && direction != null && action == KeyEvent.ACTION_DOWN) {
                // What ViewRootImpl does with an unhandled arrow key on a device.
                roots().first().findFocus()?.let { it.focusSearch(direction)?.requestFocus(direction) }
            }
            settle()
        }
    }

    /** Types text at the cursor of the focused field. */
    fun type(text: String) {
        val field = roots().firstNotNullOfOrNull { it.findFocus() } as? EditText ?: throw IllegalStateException("no focused text field")
        val start = field.selectionStart.coerceAtLeast(0)
        field.text.replace(start, field.selectionEnd.coerceAtLeast(start), text)
        settle()
    }

    fun back() = pressKey("KEYCODE_BACK")

    /** Recreates the foreground activity with its saved state, as a configuration change does. */
    fun recreate() {
        stack.last().controller.recreate()
        settle()
    }

    /** What a person does at the verification URL shown by the login screen: enters the shown code and a name. */
    fun approve(name: String) {
        fun shown(id: String) = activity.findViewById<TextView>(activity.resources.getIdentifier(id, "id", activity.packageName)).text
        val enc = { s: CharSequence -> URLEncoder.encode(s.toString(), "UTF-8") }
        println("  " + URL("${shown("url")}?code=${enc(shown("code"))}&name=${enc(name)}").readText())
    }

    /** Saves a PNG of the foreground window (a showing dialog is drawn centred on top). */
    fun shot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog()?.window?.decorView?.let {
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The texts shown in the foreground window, then a new toast, if one came. */
    fun visibleTexts(): List<String> {
        val texts = roots().reversed().flatMap { root ->
            views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }
                .map { (it as TextView).text.toString().trim().replace('\n', ' ') }.toList()
        }
        val toast = ShadowToast.getLatestToast()
        if (toast == null || toast === shownToast) return texts
        shownToast = toast
        return texts + "toast: ${ShadowToast.getTextOfLatestToast()}"
    }

    /**
     * Serves a manifest made in a test as /media/name of a second local server, stopped by close();
     * its relative URLs reach the main server's dash folder. Returns its URL.
     */
    fun serveManifest(name: String, text: String): String {
        val dir = Files.createTempDirectory("media").toFile()
        File(dir, name).writeText(text.replace("<Period", "<BaseURL>${server.baseUrl}/media/dash/</BaseURL><Period"))
        val origin = LocalServer(mediaDir = dir).start()
        origins.add(origin to dir)
        return origin.baseUrl + "/media/" + name
    }

    fun close() {
        for (entry in stack.reversed()) runCatching { entry.controller.pause().stop().destroy() }
        server.stop()
        for ((origin, dir) in origins) origin.stop().also { dir.deleteRecursively() }
    }
}
