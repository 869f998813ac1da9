package com.dalvivel.vosplayer.addon

import android.content.Context
import android.view.View
import androidx.leanback.widget.Action
import com.dalvivel.vosplayer.PlaybackOption

/**
 * An add-on of the player. Every member has a default, so an add-on overrides only what it needs.
 */
interface PlayerAddon {
    /**
     * Overlay views are brought to front in ascending order, so the highest order is on top.
     */
    val overlayViewOrder: Int
        get() = 0

    val overlayView: View?
        get() = null

    fun prepareAfterPlayerViewCreated(playerContext: PlayerContext) {}
    fun prepareBeforePlay(playbackContext: PlaybackContext) {}
    fun cleanupAfterStop(playbackContext: PlaybackContext) {}
    fun updateAfterPlaybackOptionChanged(playbackOption: PlaybackOption) {}
    fun onTimelineUpdated() {}
    fun onViewResume() {}
    fun onViewPause() {}

    /**
     * The action that the leanback controls show for this add-on, or null for none.
     */
    fun getLeanbackAction(context: Context): Action? = null

    /**
     * Pairs added to the analytics metadata.
     */
    fun getMetadata(): Map<String, String> = emptyMap()

    /**
     * A leanback action that runs itself when clicked.
     */
    abstract class AddonAction(id: Long) : Action(id) {
        abstract fun run()
    }
}
