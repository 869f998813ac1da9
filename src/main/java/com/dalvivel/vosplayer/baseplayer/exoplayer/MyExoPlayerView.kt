/*
 * Puts an ExoPlayer PlayerView behind the AbstractPlayerView API. It builds a SimpleExoPlayer
 * whose buffer, track-selection and live-speed settings depend on a low-latency flag, wraps it as
 * MyExoPlayer, and carries registered event listeners over whenever the player is rebuilt. Buttons
 * in the wrapped view open track-selection dialogs or switch fullscreen; fullscreen moves this
 * view into a full-screen Dialog and later back to its saved place. Time bar scrub events are
 * passed to the player's event listeners. init assigns the lateinit views and builds the first
 * player, so the other members depend on it having run.
 */
package com.dalvivel.vosplayer.baseplayer.exoplayer

import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Clock
import com.dalvivel.vosplayer.R
import com.dalvivel.vosplayer.baseplayer.AbstractPlayerView

class MyExoPlayerView: AbstractPlayerView {

    lateinit var wrappedPlayerView: PlayerView
    /**
     * True between openFullscreenDialog and closeFullscreenDialog; the fullscreen button and the
     * dialog's back handling pick their action from it.
     */
    private var mExoPlayerFullscreen = false
    /**
     * Created once, in setupFullscreenButton, before any click can open it.
     */
    private lateinit var mFullScreenDialog: Dialog
    /**
     * Read in init from the parent at that moment; closeFullscreenDialog casts it to ViewGroup and
     * re-adds the view there.
     */
    private lateinit var mOriginalParent: ViewParent
    // Where the view stood in mOriginalParent, and its layout there, kept while in fullscreen.
    private var mOriginalIndex = -1
    private var mOriginalLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Replaced on every rebuild in refreshPlayer; the dialog click handlers read this field at
     * click time, so they use the current player's selector.
     */
    private var trackSelector: DefaultTrackSelector = DefaultTrackSelector(context)
    /**
     * Built in each constructor, and the same instance is passed to every player that
     * refreshPlayer builds.
     */
    lateinit var bandwidthMeter: DefaultBandwidthMeter
    /**
     * Non-null only while the subtitle dialog is showing; the bitrate dialog is not tracked here.
     */
    var subtitleSelectionDialog: AlertDialog? = null
        private set
    /**
     * One shared instance for every low-latency player: playback may speed up to 1.2x when the
     * media defines no maximum, and 0.2 sets how strongly speed reacts to the distance from the
     * target live offset.
     */
    private val llPlaybackSpeedControl: DefaultLivePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
        .setFallbackMaxPlaybackSpeed(1.2f)
        .setProportionalControlFactor(0.2f)
        .build()
    /**
     * Mode of the current player; refreshPlayer compares against it to decide whether a rebuild is
     * needed.
     */
    private var isLowLatencyMode = false
    /**
     * The live speed control of the current player, which applies the target live offset override.
     */
    var livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl? = null
        private set

    /**
     * Property initializers such as trackSelector run before each constructor body, after the View
     * superclass has set context.
     */
    constructor(context: Context) : super(context) {
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    }

    /**
     * wrappedPlayerView must be assigned first, because each setup call looks up child views
     * inside it.
     */
    override fun init() {
        mOriginalParent = parent
        wrappedPlayerView = findViewById(R.id.exoplayer_view)
        wrappedPlayerView.controllerAutoShow = false
        setupSubtitleSelectionButton()
        setupBitrateSelectionButton()
        setupFullscreenButton()
        setupTimeBarListener()
        // The player is built here, so that the leanback controls, which are made before the first
        // load, find its subtitle track controller.
        refreshPlayer(false)
    }

    /**
     * Rebuilds only when there is no player yet or the mode changes: init calls this with false
     * and builds a normal player, a later call with true rebuilds, and another call with true
     * returns at once. The old ExoPlayer is released before its replacement is built.
     */
    override fun refreshPlayer(isLowLatency: Boolean) {
        if (wrappedPlayerView.player != null && this.isLowLatencyMode == isLowLatency) return
        this.isLowLatencyMode = isLowLatency
        wrappedPlayerView.player?.release()
        if(isLowLatency) {
            livePlaybackSpeedControl = llPlaybackSpeedControl
            trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory(1000, 25000, 25000, 0.9F))
            // Track selection: raise quality after 1000 ms buffered, drop it after up to 25000 ms,
            // keep 25000 ms after a discard, and use 0.9 of the estimated bandwidth; the minimum
            // buffer is 1000 ms here against 10000 ms in normal mode.
            wrappedPlayerView.player = SimpleExoPlayer.Builder(context)
                .setLivePlaybackSpeedControl(llPlaybackSpeedControl)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter)
                .setAnalyticsCollector(AnalyticsCollector(Clock.DEFAULT))
                .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(1000,50000,1000,1000).build())
                .build()
        } else {
            trackSelector = DefaultTrackSelector(context)
            // Normal mode gets a fresh default speed control on each rebuild instead of the shared
            // low-latency one.
            livePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder().build()
            wrappedPlayerView.player = SimpleExoPlayer.Builder(context)
                .setLivePlaybackSpeedControl(livePlaybackSpeedControl!!)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter)
                .setAnalyticsCollector(AnalyticsCollector(Clock.DEFAULT))
                .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(10000,50000,1000,1000).build())
                .build()
        }
        // The previous wrapper; its listeners move to the new wrapper and are then cleared, so
        // listeners added through this view survive a mode switch.
        val oldPlayer = player
        // The cast holds because SimpleExoPlayer implements ExoPlayer, and the wrapper is never
        // null here because the player was assigned just above.
        player = wrappedPlayerView.player?.let {
            MyExoPlayer(
                it as ExoPlayer,trackSelector,this)
        }
        player!!.init()
        if(oldPlayer != null) {
            // add old event listeners to new player
            oldPlayer.eventListeners?.forEach { listener ->
                player!!.addEventListener(listener)
            }
            // remove old event listeners
            oldPlayer.eventListeners?.clear()
        }
    }

    /**
     * setControllerVisibility(false) sets useController back to true.
     */
    override fun disableNativeControl() {
        wrappedPlayerView.useController = false
    }

    // region Private methods
    private fun setupSubtitleSelectionButton() {
        // If the layout has no such button, the dialog is simply never offered.
        val subtitleButton =
            wrappedPlayerView.findViewById<View>(R.id.hps_exo_subtitle_selection_button)
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener {
                // Clicks are ignored until the player reaches STATE_READY, so the dialog only
                // opens once playback is ready.
                if (wrappedPlayerView.player == null || wrappedPlayerView.player!!.playbackState != Player.STATE_READY) return@setOnClickListener
                // last argument is the renderer index
                val dialog = TrackSelectionDialogBuilder(
                    wrappedPlayerView.context, "Subtitle", trackSelector, 2
                )
                    .setShowDisableOption(true)
                    .build() as AlertDialog

                // The system UI flags from click time are restored on dismiss, so fullscreen flags
                // set by openFullscreenDialog apply again after the dialog closes.
                val flag = systemUiVisibility
                dialog.setOnDismissListener { subtitleSelectionDialog = null; systemUiVisibility = flag }
                subtitleSelectionDialog = dialog
                subtitleSelectionDialog!!.show()
            }
        }
    }

    /**
     * Works like the subtitle button, except the disable option is hidden and the dialog is not
     * stored.
     */
    private fun setupBitrateSelectionButton() {
        val bitrateButton =
            wrappedPlayerView.findViewById<View>(R.id.hps_exo_bitrate_selection_button)
        if (bitrateButton != null) {
            bitrateButton.setOnClickListener {
                if (wrappedPlayerView.player == null || wrappedPlayerView.player!!.playbackState != Player.STATE_READY) return@setOnClickListener
                // last argument is the renderer index
                val dialog = TrackSelectionDialogBuilder(
                    wrappedPlayerView.context, "Video Profile", trackSelector, 0
                )
                    .setShowDisableOption(false)
                    .build()

                val flag = systemUiVisibility
                dialog.setOnDismissListener { systemUiVisibility = flag }
                dialog.show()
            }
        }
    }

    private fun setupFullscreenButton() {
        // The dialog is created even when the button is missing, so onDestroy can always dismiss
        // it.
        initFullscreenDialog()
        val button =
            wrappedPlayerView.findViewById<View>(R.id.hps_exo_fullscreen_button)
        if (button != null) {
            button.setOnClickListener {
                if (!mExoPlayerFullscreen) {
                    openFullscreenDialog()
                } else {
                    closeFullscreenDialog()
                }
            }
        }
    }

    private fun initFullscreenDialog() {
        mFullScreenDialog = object :
            Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            // Moves the view back out of fullscreen before the default back handling runs.
            override fun onBackPressed() {
                if (mExoPlayerFullscreen) closeFullscreenDialog()
                super.onBackPressed()
            }
        }
    }

    private fun openFullscreenDialog() {
        /**
         * On "A12" devices the first renderer is disabled while the view is moved
         * and enabled again afterwards.*/
        val myPlayer = player as MyExoPlayer
        // Records whether this method disabled renderer 0 itself, so it re-enables only what it
        // disabled; a renderer that was already disabled stays so.
        var setFalse = false
        if (android.os.Build.MODEL == "A12" && !myPlayer.trackSelector.parameters.getRendererDisabled(
                0
            )
        ) {
            myPlayer.trackSelector.setParameters(
                myPlayer.trackSelector.parameters
                    .buildUpon()
                    .setRendererDisabled(0, true)
                    .build()
            )
            setFalse = true
        }
        // Index and layout params are saved before removal so closeFullscreenDialog can restore
        // the exact position and layout.
        mOriginalIndex = (parent as ViewGroup).indexOfChild(this)
        mOriginalLayoutParams = layoutParams
        (parent as ViewGroup).removeView(this)
        mFullScreenDialog.addContentView(
            this,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        if (setFalse) {
            myPlayer.trackSelector.setParameters(
                myPlayer.trackSelector.parameters
                    .buildUpon()
                    .setRendererDisabled(0, false)
                    .build()
            )
        }
        // Set before show so the back handler and the next button click see the fullscreen state.
        mExoPlayerFullscreen = true
        mFullScreenDialog.show()
        val button = wrappedPlayerView.findViewById<ImageView>(R.id.hps_exo_fullscreen_button)
        button?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_fullscreen_skrink
            )
        )
        // Hides the status and navigation bars, while the LAYOUT_* flags keep the layout stable
        // when they are hidden.
        systemUiVisibility = (SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Mirrors openFullscreenDialog: the view leaves the dialog's content parent and is reinserted
     * into mOriginalParent at mOriginalIndex, with the same renderer 0 toggle for the matching
     * model.
     */
    private fun closeFullscreenDialog() {
        val myPlayer = player as MyExoPlayer
        var setFalse = false
        if (android.os.Build.MODEL == "A12" && !myPlayer.trackSelector.parameters.getRendererDisabled(
                0
            )
        ) {
            myPlayer.trackSelector.setParameters(
                myPlayer.trackSelector.parameters
                    .buildUpon()
                    .setRendererDisabled(0, true)
                    .build()
            )
            setFalse = true
        }

        (parent as ViewGroup).removeView(this)
        (mOriginalParent as ViewGroup).addView(this, mOriginalIndex, mOriginalLayoutParams)
        if (setFalse) {
            myPlayer.trackSelector.setParameters(
                myPlayer.trackSelector.parameters
                    .buildUpon()
                    .setRendererDisabled(0, false)
                    .build()
            )
        }
        mExoPlayerFullscreen = false
        mFullScreenDialog.dismiss()
        val button = wrappedPlayerView.findViewById<ImageView>(R.id.hps_exo_fullscreen_button)
        button?.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_fullscreen_expand
            )
        )
        // Zero clears every flag set in openFullscreenDialog.
        systemUiVisibility = 0
    }

    // endregion
    override fun onResume() {
        wrappedPlayerView.onResume()
    }

    override fun onPause() {
        // Playback is paused before the PlayerView's own pause handling.
        player?.pause()
        wrappedPlayerView.onPause()
    }

    override fun onDestroy() {
        // Dismissing the dialog keeps it from outliving the view; only the wrapped ExoPlayer is
        // released.
        mFullScreenDialog.dismiss()
        wrappedPlayerView.player?.release()
    }

    override fun getOverlayViewContainer(): ViewGroup? {
        // Looks up the same exoplayer_view by id and returns its overlay frame.
        return wrappedPlayerView.findViewById<PlayerView>(R.id.exoplayer_view).overlayFrameLayout as ViewGroup
    }

    override fun setControllerVisibility(visible: Boolean) {
        if(visible){
            wrappedPlayerView.showController()
        }else{
            wrappedPlayerView.hideController()
            // Hiding also turns the controller back on after disableNativeControl; showing leaves
            // useController unchanged.
            wrappedPlayerView.useController = true
        }
    }

    private fun setupTimeBarListener() {
        val timeBar = wrappedPlayerView.findViewById<DefaultTimeBar>(
            R.id.exo_progress
        )
            timeBar.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubStart(timeBar: TimeBar, position: Long) {
                    // Scrub start reaches the listeners only when the player has a dvrWindow; move
                    // and stop always do.
                    if(player!!.dvrWindow != null){
                        for(listener in player!!.eventListeners!!){
                            // Positions are in milliseconds and narrowed with toInt, so
                            // 2,147,483,648 ms would become -2,147,483,648.
                            listener.onTimeBarScrubStart(position.toInt())
                        }
                    }

                }

                override fun onScrubMove(timeBar: TimeBar, position: Long) {
                    for(listener in player!!.eventListeners!!){
                        listener.onTimeBarScrubMove(position.toInt())
                    }
                }

                override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                    for(listener in player!!.eventListeners!!){
                        // Listeners get neither the final position nor the canceled flag.
                        listener.onTimeBarScrubStop()
                    }
                }
            })

    }
}
