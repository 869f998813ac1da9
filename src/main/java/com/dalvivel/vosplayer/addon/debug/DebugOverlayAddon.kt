/*
 * Shows a toggleable debug text overlay over the player that reports the last loaded video and
 * audio segments, live timeline and latency figures, and playback quality statistics. The overlay
 * view is inflated once after the player view exists and is attached to the overlay container, or
 * to the player view when there is none. While enabled, one shared runnable reposts itself on the
 * text view every 100 ms and rebuilds the text from the stat collector and the wrapped player.
 * Playback start and stop swap the stat collector in and out and restart or cancel that loop, and
 * the leanback action flips the enabled flag, whose setter shows or hides the view.
 */
package com.dalvivel.vosplayer.addon.debug

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.leanback.widget.Action
import com.dalvivel.vosplayer.Constants
import com.dalvivel.vosplayer.MediaStatCollector
import com.dalvivel.vosplayer.R
import com.dalvivel.vosplayer.addon.PlaybackContext
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.addon.PlayerContext
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.max

class DebugOverlayAddon : PlayerAddon {

    /**
     * Delay in milliseconds between text refreshes posted to the text view.
     */
    private val refreshInterval = 100L
    /**
     * Uses the default locale and time zone, and is used only for the DVR window bounds.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")

    /**
     * Setting it before the view exists only stores the flag, because configureOverlayView finds
     * no views yet; prepareAfterPlayerViewCreated applies it once the view is inflated.
     */
    var debugOverlayEnabled = false
        set(value) {
            configureOverlayView(value)
            field = value
        }

    /**
     * Set per playback and cleared after stop; while null, the segment sections show placeholders
     * and the quality section has no stats.
     */
    private var mediaStatCollector: MediaStatCollector? = null

    private var player: AbstractPlayer? = null

    private var textView: TextView? = null

    private var debugOverlayView: View? = null

    // One shared instance so that removeCallbacks can find the posted runnable
    private val updateTextViewRunnable = Runnable { updateTextView() }

    override val overlayViewOrder: Int = 3

    override val overlayView: View?
        get() = debugOverlayView

    override fun prepareAfterPlayerViewCreated(playerContext: PlayerContext) {
        // Inflates only once, so later preparations reuse the same view; configureOverlayView runs
        // after textView is found so an already enabled overlay starts refreshing.
        if (debugOverlayView == null) {
            debugOverlayView = createOverlayView(playerContext.androidContext!!)
            textView = debugOverlayView!!.findViewById<TextView?>(R.id.debugOverlayTextView)
            configureOverlayView(debugOverlayEnabled)
        }

        val containerView = playerContext.overlayViewContainer
        if (containerView != null) {
            addViewToContainerView(debugOverlayView!!, containerView)
        } else {
            Log.w(
                Constants.TAG,
                "Player has no explicit container view for overlay, adding debug overlay to top-level player view"
            )
            addViewToContainerView(debugOverlayView!!, playerContext.playerView!!)
        }

        // The timeline section reads latency, DVR window and playhead data from this player.
        player = playerContext.wrappedPlayer
    }

    override fun prepareBeforePlay(playbackContext: PlaybackContext) {
        mediaStatCollector = playbackContext.mediaStatCollector
        // The refresh loop that the last stop ended starts again while the overlay is shown.
        if (debugOverlayEnabled) updateTextView()
    }

    override fun cleanupAfterStop(playbackContext: PlaybackContext) {
        // Only stops the refresh loop; debugOverlayEnabled is kept so prepareBeforePlay can
        // restart it.
        textView?.removeCallbacks(updateTextViewRunnable)
        mediaStatCollector = null
    }

    private fun createOverlayView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; addViewToContainerView attaches it.
        val view = inflater.inflate(R.layout.debug_overlay_view, null)
        view.visibility = if (debugOverlayEnabled) View.VISIBLE else View.INVISIBLE
        return view
    }

    private fun configureOverlayView(overlayEnabled: Boolean) {
        if (overlayEnabled) {
            updateTextView()
            debugOverlayView?.visibility = View.VISIBLE
        } else {
            debugOverlayView?.visibility = View.INVISIBLE
            textView?.removeCallbacks(updateTextViewRunnable)
        }
    }

    private fun addViewToContainerView(view: View, containerView: ViewGroup) {
        val oldParent = view.getParent()
        // Detaches the view from a previous container so it can move; if it already sits in
        // containerView, nothing changes.
        if (oldParent != null && oldParent is ViewGroup && oldParent !== containerView) {
            oldParent.removeView(view)
        }

        // A view can have only one parent, so it is added only when it has none.
        if (view.getParent() == null) {
            containerView.addView(view)
        }
    }

    private fun updateTextView() {
        textView?.let {
            it.setText(getDebugText())

            // Removing any pending post before reposting keeps a single loop running even when the
            // setter and prepareBeforePlay both call this.
            it.removeCallbacks(updateTextViewRunnable)
            it.postDelayed(updateTextViewRunnable, refreshInterval)
        }
    }

    /**
     * Sections are separated by blank lines; video and audio always return text and the quality
     * section always holds at least a newline, so only an empty timeline is dropped.
     */
    private fun getDebugText(): String =
        listOf(
            getVideoDebugText(),
            getAudioDebugText(),
            getMediaTimelineDebugText(),
            getQualityOfExperienceDebugText(),
        ).filter { it != "" }
            .joinToString("\n\n")

    private fun getQualityOfExperienceDebugText(): String {
        val mainStats = ArrayList<String>()
        val subStats = ArrayList<String>()

        // Without a collector, both lists stay empty and the result is just the newline.
        mediaStatCollector?.let {
            if (it.getStartupTimeMs() != null) {
                mainStats.add(String.format("Startup: %.1fs", it.getStartupTimeMs()!! / 1000.0))
            }

            val stalledSeconds = it.getTotalStalledDurationMs() / 1000.0
            val catchupSeconds = it.getTotalHighLatencyDurationMs() / 1000.0
            val playDurationSeconds = it.getTotalPlayedDurationMs() / 1000.0
            // Example: 100 s played, 4 s stalled and 6 s at high latency give 90.0 s met, shown as
            // 90.00%.
            val latencyTargetMetSeconds = playDurationSeconds - stalledSeconds - catchupSeconds
            // The percentage falls back to 0.0 when nothing has played, avoiding division by zero;
            // 4 s stalled of 100 s shows "Stalled: 4.0s (4.00%)".
            mainStats.add(
                String.format(
                    "Stalled: %.1fs (%.2f%%)",
                    stalledSeconds,
                    if (playDurationSeconds > 0) stalledSeconds / playDurationSeconds * 100 else 0.0
                )
            )
            mainStats.add("Frame drops: ${it.getTotalVideoFrameDrop()}")

            // Played time is shown in whole seconds, rounded down.
            subStats.add(String.format("Played: %.0fs", floor(playDurationSeconds)))
            subStats.add(
                String.format(
                    "Played with latency target met: %.1fs (%.2f%%)",
                    latencyTargetMetSeconds,
                    if (playDurationSeconds > 0) latencyTargetMetSeconds / playDurationSeconds * 100 else 0.0
                )
            )
        }
        // Main stats form the first line and sub stats the second, each joined with ". ".
        return mainStats.joinToString(". ") + "\n" + subStats.joinToString(". ")
    }

    private fun getVideoDebugText(): String {
        val videoSegmentInfo = mediaStatCollector?.getLastVideoSegmentStat()
        // Average bitrate is scaled by 1000 for the Kbps label and is 0.0 with no collector.
        val videoBitrate = (mediaStatCollector?.getAverageVideoBitrate() ?: 0.0) / 1000.0
        return if (videoSegmentInfo != null) {
            // Size times 8 over duration, scaled by 1000; e.g. size 500000 and duration 2.0 give
            // 2000.0.
            val actualVideoBitrate = videoSegmentInfo.size * 8.0 / videoSegmentInfo.duration / 1000.0
            String.format(
                "Last video segment loaded: %s\n" +
                        "%s, %dx%d %.1f fps @ %.0fKbps, " +
                        "actual bitrate: %.1fKbps (avg. %.1fKbps)",
                videoSegmentInfo.name,
                videoSegmentInfo.codec,
                videoSegmentInfo.width,
                videoSegmentInfo.height,
                videoSegmentInfo.frameRate,
                videoSegmentInfo.bitrate / 1000.0,
                actualVideoBitrate,
                videoBitrate
            )
        } else {
            "Last video segment loaded: -\n"
        }
    }

    private fun getAudioDebugText(): String {
        val audioSegmentInfo = mediaStatCollector?.getLastAudioSegmentStat()
        val audioBitrate = (mediaStatCollector?.getAverageAudioBitrate() ?: 0.0) / 1000.0
        return if (audioSegmentInfo != null) {
            // Same derivation as the video segment: size times 8 over duration, divided by 1000.
            val actualAudioBitrate = audioSegmentInfo.size * 8.0 / audioSegmentInfo.duration / 1000.0
            String.format(
                "Last audio segment loaded: %s\n" +
                        "%s @ %.0fKbps, actual bitrate: %.1fKbps (avg. %.1fKbps)",
                audioSegmentInfo.name,
                audioSegmentInfo.codec,
                audioSegmentInfo.bitrate / 1000.0,
                actualAudioBitrate,
                audioBitrate
            )
        } else {
            "Last audio segment loaded: -\n"
        }
    }

    private fun getMediaTimelineDebugText(): String {
        val mediaTimeline = ArrayList<String>()
        player?.let {
            val presentationLatency = it.getPresentationLatencyInfo()
            val dvrWindow = it.getDvrWindow()
            val currentPlayhead = it.getPlayhead()
            // Buffer ahead shows 0.0 when the collector or its value is missing.
            val bufferAheadSeconds = mediaStatCollector?.getBufferAheadLowerWaterMarkSeconds()?.data ?: 0.0

            // The window line appears only when its start time is known; the end is start plus
            // durationMs, so a start of 0 ms and 60000 ms duration spans one minute.
            if (dvrWindow?.startingUtcTime != null) {
                dvrWindow.startingUtcTime?.let {
                    mediaTimeline += String.format(
                        "Live DVR window: %s to %s",
                        dateFormat.format(it),
                        dateFormat.format(Date(it.time + dvrWindow.durationMs))
                    )
                }
            }

            if (currentPlayhead != null) {
                // A server time of 0 counts as absent, so latency is measured against the device
                // clock instead.
                val playheadServerUtcMs = if (currentPlayhead.serverUtcTime != 0L)
                    currentPlayhead.serverUtcTime
                else
                    System.currentTimeMillis()

                if (currentPlayhead.playheadTime != null) {
                    val currentPlayheadUtcMs = currentPlayhead.playheadTime?.time!!
                    // Latency is clamped at zero; server 10000 ms and playhead 7500 ms give 2.5 s,
                    // while a playhead ahead of the server gives 0.0.
                    val playheadLatency = max((playheadServerUtcMs - currentPlayheadUtcMs) / 1000.0, 0.0)

                    mediaTimeline += String.format(
                        "Live latency: %.1fs", playheadLatency
                    ) + String.format("  Buffer ahead: %.1fs", bufferAheadSeconds)+String.format("  Playback Speed : %.2f", player!!.playbackRate)
                }

                val utcTimeZone = TimeZone.getTimeZone("UTC")
                // A separate UTC formatter with milliseconds, built on each refresh, formats the
                // PRFT times.
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS'Z'", Locale.ROOT)
                df.setTimeZone(utcTimeZone)
                var targetLatencyText = ""

                // A manual override wins over the manifest target, and -1 marks either as unset;
                // 3000 ms shows "Target: 3.00s", and with neither set the target text stays empty.
                val targetLatency = if(player!= null && player!!.targetLiveLatencyOverride != -1L){
                    player!!.targetLiveLatencyOverride
                }else if(player!= null && player!!.manifestTargetLiveLatency != -1L){
                    player!!.manifestTargetLiveLatency
                }else
                    null

                if(targetLatency != null){
                    targetLatencyText= String.format("Target: %.2fs", (targetLatency)/1000.0)
                }

                // These lines also require a playhead, since they sit inside the playhead check.
                if (presentationLatency != null) {
                    mediaTimeline += String.format(
                        "%s: %.2fs %s",
                        presentationLatency.type,
                        presentationLatency.latency,targetLatencyText,
                    )
                    mediaTimeline += String.format("PRFT Wall-clock: %s", df.format(presentationLatency.wallClock))
                    mediaTimeline += String.format("Current Time: %s", df.format(presentationLatency.currentTime))
                }
            }
        }

        return mediaTimeline.joinToString("\n")
    }

    /**
     * Created lazily and kept, so every call returns the same action.
     */
    var leanbackAction: LeanbackAction? = null;

    /**
     * The context is used only when the action is first created; later contexts are ignored.
     */
    override fun getLeanbackAction(context: Context): Action {
        if (leanbackAction == null) {
            leanbackAction = LeanbackAction(this, context)
        }
        return leanbackAction!!
    }

    class LeanbackAction(val addon: DebugOverlayAddon, context: Context) : PlayerAddon.AddonAction(100L) {

        init {
            icon = AppCompatResources.getDrawable(context, R.drawable.ic_debug)
        }

        override fun run() {
            // Going through the property setter both flips visibility and starts or stops the
            // refresh loop.
            addon.debugOverlayEnabled = !addon.debugOverlayEnabled
        }

    }

}
