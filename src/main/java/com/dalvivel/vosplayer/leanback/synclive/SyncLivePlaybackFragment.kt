/*
 * Shows a guided step for live latency settings: read-only rows for the manifest, minimum and
 * maximum target latency, an On/Off choice, and an editable override in seconds. Millisecond
 * values from the player are shown as seconds. The choice and edit handlers write back to the
 * player's override and keep the flag and the stored value in step with the rows. The handlers
 * find rows again by the ids 11 and 12, and find the On/Off sub-actions by check set 1. Without a
 * live player, a single notice row replaces all of them.
 */
package com.dalvivel.vosplayer.leanback.synclive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer

class SyncLivePlaybackFragment(): GuidedStepSupportFragment() {

    private lateinit var player: AbstractPlayer

    /**
     * The system recreates a shown step with the empty constructor, without the player, which is
     * gone, and onCreate closes it.
     */
    constructor(player: AbstractPlayer) : this() {
        this.player = player
    }

    private val TAG = "SyncLivePlayback"
    private lateinit var manifestTargetLatencyTitle: GuidedAction
    private lateinit var minTargetLatencyTitle: GuidedAction
    private lateinit var maxTargetLatencyTitle: GuidedAction
    private lateinit var offsetSeconds: GuidedAction
    private lateinit var toggleTargetLatencyTitle: GuidedAction
    /**
     * Whether the override is switched on; initActions sets it from the player's value, and the
     * On/Off choice changes it afterwards.
     */
    private var isTargetLatencyOverride = false
    /**
     * The last override in milliseconds. It is kept while the override is switched off, so
     * switching it back on can restore it.
     */
    private var targetLatencyOverride: Long = 0L

    override fun onCreateBackgroundView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The transparent background is clickable, so it consumes clicks instead of passing them
        // to the views behind it.
        val backgroundView = View(context)
        backgroundView.background = ColorDrawable(Color.TRANSPARENT)
        backgroundView.isClickable = true
        return backgroundView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::player.isInitialized) parentFragmentManager.popBackStack()
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Latency values apply only to live streams, so other content (or no player) gets a single
        // non-focusable notice.
        if (::player.isInitialized && player.isLiveStream) {
            initActions()
            actions.addAll(listOf(
                manifestTargetLatencyTitle,
                minTargetLatencyTitle,
                maxTargetLatencyTitle,
                toggleTargetLatencyTitle,
                offsetSeconds
            ))
        } else {
            val action = GuidedAction.Builder(context)
                .title("No information available")
                .infoOnly(true)
                .focusable(false)
                .build()
            actions.add(action)
        }
    }

    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        // Only the On/Off sub-actions of check set 1 are handled here. The flag comes from the
        // picked title, the override field is enabled to match, and rows 11 and 12 are redrawn.
        if (action != null && action.checkSetId == 1) {
            isTargetLatencyOverride = action.title == "On"
            offsetSeconds.isEnabled = isTargetLatencyOverride
            toggleTargetLatencyTitle.description = action.title
            notifyActionChanged(findActionPositionById(11))
            notifyActionChanged(findActionPositionById(12))
            // Off clears the player's override. On restores the stored value only if it is
            // positive: for example, 2500 gives 2500 ms, while 0 or less leaves no override until
            // a value is entered.
            player.targetLiveLatencyOverride =
                when {
                    (!isTargetLatencyOverride) -> null
                    targetLatencyOverride > 0L -> targetLatencyOverride
                    else -> null
                }
        }
        return super.onSubGuidedActionClicked(action)
    }

    override fun onGuidedActionEdited(action: GuidedAction?) {
        if (action != null && action.id == 12L) {
            try {
                // Entered seconds become milliseconds: for example, "1.5" gives 1500 and "2" gives
                // 2000.
                val newTargetLatencyInSeconds = action.label2.toString().toDouble()
                targetLatencyOverride = (newTargetLatencyInSeconds * 1000).toLong()
                val min = player.minimumLiveLatency
                val max = player.maximumLiveLatency
                // A value outside the player's minimum and maximum is only logged; it is still
                // stored and applied below.
                if (min > targetLatencyOverride || targetLatencyOverride > max) {
                    Log.w(TAG, "Target live latency override is out of range")
                }
                player.targetLiveLatencyOverride = targetLatencyOverride
                notifyActionChanged(findActionPositionById(12))
            } catch (exception: NumberFormatException) {
                // input is not a number; the override is left unchanged
            }
        }
    }

    private fun initActions() {
        // Requires the player. It must run before the row fields are read, since they are lateinit
        // and onCreateActions adds them right after this call.
        targetLatencyOverride = player.targetLiveLatencyOverride
        // Any value above -1 counts as a set override, including 0.
        isTargetLatencyOverride = targetLatencyOverride > -1L
        // The info rows divide milliseconds by 1000.0 for display, so 3000 shows as "3.0 s".
        manifestTargetLatencyTitle = GuidedAction.Builder(context)
            .title("Manifest target live latency")
            .description("${player.manifestTargetLiveLatency / 1000.0} s")
            .enabled(false)
            .infoOnly(true)
            .focusable(true)
            .build()
        minTargetLatencyTitle = GuidedAction.Builder(context)
            .title("Minimum target live latency")
            .description("${player.minimumLiveLatency / 1000.0} s")
            .enabled(false)
            .infoOnly(true)
            .focusable(true)
            .build()
        maxTargetLatencyTitle = GuidedAction.Builder(context)
            .title("Maximum target live latency")
            .description("${player.maximumLiveLatency / 1000.0} s")
            .enabled(false)
            .infoOnly(true)
            .focusable(true)
            .build()
        // Id 11 and check set 1 tie this row and its two radio sub-actions to
        // onSubGuidedActionClicked. The checked sub-action mirrors the current flag.
        toggleTargetLatencyTitle = GuidedAction.Builder(context)
            .title("Synchronized playback")
            .description(if (isTargetLatencyOverride) "On" else "Off")
            .id(11)
            .focusable(true)
            .subActions(listOf(
                GuidedAction.Builder(context)
                    .title("On")
                    .checkSetId(1)
                    .checked(isTargetLatencyOverride)
                    .build(),
                GuidedAction.Builder(context)
                    .title("Off")
                    .checkSetId(1)
                    .checked(!isTargetLatencyOverride)
                    .build()
            ))
            .build()
        // Id 12 is the editable field that onGuidedActionEdited reads. It is empty when no
        // override is set and otherwise shows seconds, so 2500 appears as "2.5"; its input type
        // asks for a decimal number.
        offsetSeconds = GuidedAction.Builder(context)
            .id(12)
            .title("Target live latency override (sec)")
            .enabled(isTargetLatencyOverride)
            .focusable(true)
            .description(if (targetLatencyOverride > -1L) (targetLatencyOverride / 1000.0).toString() else "")
            .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            .descriptionEditable(true)
            .build()
    }

}
