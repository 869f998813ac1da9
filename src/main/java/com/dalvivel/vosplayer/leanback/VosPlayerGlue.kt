/*
 * Extends Leanback's transport control glue for a VosPlayer. It adds rewind and fast-forward to
 * the primary row, and subtitle, repeat and live-sync actions to the secondary row, plus any
 * actions from player addons. Clicks on these actions go to dispatchAction, which seeks through
 * the adapter in ten-second steps, opens guided step fragments over the playback fragment, cycles
 * the player's repeat mode or runs the addon action; any other action falls back to the
 * superclass. The title follows the media info of each load event. addSecondaryActions needs
 * onCreateSecondaryActions to have run first, because it adds to the adapter stored there.
 */
package com.dalvivel.vosplayer.leanback

import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.google.android.exoplayer2.Player
import com.dalvivel.vosplayer.PlayerEventListener
import com.dalvivel.vosplayer.VosPlayer
import com.dalvivel.vosplayer.VosPlayerImpl
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.event.LoadEvent
import com.dalvivel.vosplayer.leanback.synclive.SyncLivePlaybackAction
import com.dalvivel.vosplayer.leanback.synclive.SyncLivePlaybackFragment
import java.util.concurrent.TimeUnit

class VosPlayerGlue(
        val fragment: PlaybackSupportFragment,
        playerAdapter: LeanbackPlayerAdapter)
    : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(fragment.context, playerAdapter) {
    /**
     * Read through playerAdapter on each access rather than stored.
     */
    private val vosPlayer: VosPlayer
        get() = playerAdapter.vosPlayer

    lateinit var adapter: ArrayObjectAdapter
    private val mRepeatAction: PlaybackControlsRow.RepeatAction
    private val mFastForwardAction: PlaybackControlsRow.FastForwardAction
    private val mRewindAction: PlaybackControlsRow.RewindAction
    private val subtitleSelectionAction: PlaybackControlsRow.ClosedCaptioningAction
    private val syncLivePlaybackAction: SyncLivePlaybackAction

    init {
        mRepeatAction = PlaybackControlsRow.RepeatAction(context)
        mFastForwardAction = PlaybackControlsRow.FastForwardAction(context)
        mRewindAction = PlaybackControlsRow.RewindAction(context)
        subtitleSelectionAction = PlaybackControlsRow.ClosedCaptioningAction(context)
        syncLivePlaybackAction = SyncLivePlaybackAction(context)

        playerAdapter.vosPlayer.addPlayerEventListener(object : PlayerEventListener {
            override fun onLoad(event: LoadEvent) {
                title = event.mediaInfo.title
            }
        })
    }

    override fun onCreatePrimaryActions(adapter: ArrayObjectAdapter) {
        super.onCreatePrimaryActions(adapter)

        adapter.add(mRewindAction)
        adapter.add(mFastForwardAction)
    }

    override fun onCreateSecondaryActions(adapter: ArrayObjectAdapter) {
        super.onCreateSecondaryActions(adapter)
        // Kept so that addSecondaryActions can add to it later
        this.adapter = adapter
        // Assumes the player is a VosPlayerImpl; any other VosPlayer makes this cast throw.
        val player = (vosPlayer as VosPlayerImpl).playerView.player

        // The subtitle action appears only if the player has a subtitle track controller at the
        // moment the row is built.
        player?.getSubtitleTrackController()?.let {
            adapter.add(subtitleSelectionAction)
        }
        adapter.add(mRepeatAction)
        adapter.add(syncLivePlaybackAction)
    }

    fun addSecondaryActions(addon: PlayerAddon) {
        // An addon that returns no action adds nothing.
        addon.getLeanbackAction(context)?.let {
            adapter.add(it)
        }
    }

    override fun onActionClicked(action: Action) {
        println("onActionClicked" + action.label1 + action.label2)
        // Actions handled here return early, so the superclass never sees them.
        if (shouldDispatchAction(action)) {
            dispatchAction(action)

            return
        }
        super.onActionClicked(action)
    }

    // Actions handled by this glue instead of the super class.
    private fun shouldDispatchAction(action: Action): Boolean {
        // Built-in actions match by identity, while addon actions match by type.
        return action === mRewindAction || action === mFastForwardAction
                || action === subtitleSelectionAction
                || action === syncLivePlaybackAction
                || action === mRepeatAction
                || action is PlayerAddon.AddonAction
    }

    private fun dispatchAction(action: Action) {
        // Primary actions are handled manually.
        if (action === mRewindAction) {
            rewind()
        } else if (action === mFastForwardAction) {
            fastForward()
        } else if (action == subtitleSelectionAction) {
            showSubtitleSelection()
        } else if (action == syncLivePlaybackAction) {
            showSyncLiveFragment()
        } else if (action is PlaybackControlsRow.MultiAction) {
            // nextIndex steps to the next state, wrapping to the first after the last, and
            // notifyActionChanged redraws the button.
            action.nextIndex()
            notifyActionChanged(action, controlsRow.secondaryActionsAdapter as ArrayObjectAdapter)
            if (action == mRepeatAction) {
                // RepeatAction's indices (none, all, one) map to the player's repeat modes (off,
                // all, one), whose values are in another order.
                setRepeatMode(intArrayOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE)[mRepeatAction.index])
            }
        } else if (action is PlayerAddon.AddonAction) {
            action.run()
        }
    }

    private fun notifyActionChanged(
            action: PlaybackControlsRow.MultiAction, adapter: ArrayObjectAdapter) {
        if (adapter != null) {
            // An action that is not in the adapter (index -1) triggers no redraw.
            val index = adapter.indexOf(action)
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1)
            }
        }
    }

    private fun setRepeatMode(repeatMode: Int) {
        // Without a player view or player, the repeat mode is left unchanged.
        val player = vosPlayer.playerView?.player

        if (player != null) {
            player.setRepeatMode(repeatMode)
        }
    }

    fun rewind() {
        // Clamped at 0, so rewinding from 4000 ms lands at 0 rather than -6000.
        var newPosition = currentPosition - TEN_SECONDS
        newPosition = if (newPosition < 0) 0 else newPosition
        playerAdapter.seekTo(newPosition)
    }

    fun fastForward() {
        // Skipped when the duration is negative; otherwise it is clamped, so with a duration of
        // 60000 a jump from 55000 lands at 60000.
        if (duration > -1) {
            var newPosition = currentPosition + TEN_SECONDS
            newPosition = if (newPosition > duration) duration else newPosition
            playerAdapter.seekTo(newPosition)
        }
    }

    fun showSubtitleSelection() {
        val player = (vosPlayer as VosPlayerImpl).playerView.player

        if (player != null) {
            player.subtitleTrackController?.run {
                // Added into the playback fragment's container id, so the step overlays the
                // player; nothing opens when there is no subtitle track controller.
                GuidedStepSupportFragment.add(fragment.fragmentManager, SubtitleSelectionGuidedStepFragment(this), fragment.id)
            }
        }
    }

    private fun showSyncLiveFragment() {
        val player = (vosPlayer as VosPlayerImpl).playerView.player

        if (player != null) {
            // Opens the live-sync step in the same container, but only when the player exists.
            GuidedStepSupportFragment.add(fragment.fragmentManager, SyncLivePlaybackFragment(player), fragment.id)
        }
    }

    companion object {
        /**
         * Step size for rewind and fastForward: 10000 ms.
         */
        private val TEN_SECONDS = TimeUnit.SECONDS.toMillis(10)
    }
}
