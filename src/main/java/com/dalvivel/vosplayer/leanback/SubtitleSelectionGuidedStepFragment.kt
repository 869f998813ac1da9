/*
 * Shows a Leanback guided step that lists the subtitle tracks of a LanguageTrackController as a
 * single-choice list with a "Disabled" entry. The tracks, the active track and the selection state
 * are read once, when the fragment is built. onCreateActions turns them into checkable actions
 * whose ids are the track indices. onGuidedActionClicked maps the clicked id back to a track or to
 * disabling, then closes the step.
 */
package com.dalvivel.vosplayer.leanback

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import com.dalvivel.vosplayer.R
import com.dalvivel.vosplayer.baseplayer.LanguageTrack
import com.dalvivel.vosplayer.baseplayer.LanguageTrackController
import com.dalvivel.vosplayer.baseplayer.TrackSelectionState
import java.util.Locale

class SubtitleSelectionGuidedStepFragment(private val trackController: LanguageTrackController?) : GuidedStepSupportFragment() {

    /**
     * The system recreates a shown step this way, without the controller of a player that is gone,
     * and onCreate closes it.
     */
    constructor() : this(null)

    /**
     * Captured at construction; the list is empty when there is no controller.
     */
    private val tracks: List<LanguageTrack> = trackController?.getTracks().orEmpty()
    private var activeTrack = trackController?.getActiveTrack()
    /**
     * Without a controller, subtitles count as disabled, so "Disabled" starts checked.
     */
    private var selectionState: TrackSelectionState = trackController?.getTrackSelectionState() ?: TrackSelectionState(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (trackController == null) parentFragmentManager.popBackStack()
    }

    override fun onCreateBackgroundView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return View(context).apply {
            // A transparent background keeps playback visible behind the step, and being clickable
            // makes it consume clicks instead of passing them to views underneath.
            background = ColorDrawable(0)
            isClickable = true
        }
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Track action ids count from 0 in list order, so each id doubles as the index into
        // tracks.
        var trackId: Long = 0
        val titleAction = GuidedAction.Builder(context)
            .title("Subtitle")
            .icon(R.drawable.ic_subtitle)
            .infoOnly(true)
            .focusable(false)
            .build()
        actions.add(titleAction)
        // Id -9 cannot collide with the track ids, which are never negative.
        val disableTrackAction = GuidedAction.Builder(context)
            .id(-9)
        .title("Disabled")
        .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
        .checked(!selectionState.enabled)
        .build()
        actions.add(disableTrackAction)
        for (track in this.tracks) {
            // Sharing one check set with "Disabled" makes the group single-choice; a track starts
            // checked only when it equals the active track.
            val trackAction = GuidedAction.Builder(context)
                .id(trackId)
                .title(getLocalizedLanguageName(track.code))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(track == activeTrack)
                .build()
            actions.add(trackAction)
            trackId++
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        // Ids outside 0 until tracks.size select nothing, but the step still closes.
        if (action!!.id == -9L) {
            trackController?.disableAllTracks()
        }
        else if (action.id >= 0 && action.id < this.tracks.size) {
            val track = this.tracks.get(action.id.toInt())
            trackController?.selectTrack(track)
        }
        // Closes every guided step, not just this one.
        finishGuidedStepSupportFragments()
    }

    private fun getLocalizedLanguageName(code: String?): String {
        // A null, empty or "und" code gives "Unknown"; any other code names the language in that
        // language, so "fr" gives "français".
        val locale = when (code is String && code != "und" && code.isNotEmpty()) {
            true -> Locale(code)
            else -> return "Unknown"
        }

        return locale.getDisplayLanguage(locale)
    }
}
