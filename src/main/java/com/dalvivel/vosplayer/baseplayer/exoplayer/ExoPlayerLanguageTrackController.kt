/*
 * Lists, reads and changes the language track choice for one renderer through ExoPlayer's
 * DefaultTrackSelector. Each track group in the renderer's mapped info becomes one LanguageTrack,
 * whose internal id is the group's index in that array. Selection is written as a parameter
 * override, and disabling switches the whole renderer off. The active track comes from the
 * player's live selection, while the selection state comes from the selector parameters.
 * Everything depends on mapped track info, which is absent before tracks are known.
 */
package com.dalvivel.vosplayer.baseplayer.exoplayer

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.dalvivel.vosplayer.baseplayer.LanguageTrack
import com.dalvivel.vosplayer.baseplayer.LanguageTrackController
import com.dalvivel.vosplayer.baseplayer.TrackSelectionState

class ExoPlayerLanguageTrackController(
    val exoTrackSelector: DefaultTrackSelector,
    val player: Player,
    val rendererId: Int,
) : LanguageTrackController {

    /**
     * Returns an empty list while no mapped track info exists yet.
     */
    override fun getTracks(): List<LanguageTrack> {
        val result = mutableListOf<LanguageTrack>()
        val mappedTrackInfo = exoTrackSelector.currentMappedTrackInfo
        val trackGroups = mappedTrackInfo?.getTrackGroups(rendererId)
        if (trackGroups != null) {
            for (i in 0 until trackGroups.length) {
                val trackGroup = trackGroups[i]
                result.add(createLanguageTrack(trackGroup, trackGroups))
            }
        }
        return result
    }

    /**
     * A disabled renderer reports no active track even if the player still holds a selection.
     */
    override fun getActiveTrack(): LanguageTrack? {
        val state = getTrackSelectionState()
        if (!state.enabled) {
            return null
        }

        val mappedTrackInfo = exoTrackSelector.currentMappedTrackInfo
        val trackGroups = mappedTrackInfo?.getTrackGroups(rendererId)
        if (trackGroups != null) {
            // The player's selection array is indexed by renderer, so this is the group actually
            // playing.
            val trackSelection = player.currentTrackSelections[rendererId]
            if (trackSelection != null) {
                val trackGroup = trackSelection.trackGroup
                return createLanguageTrack(trackGroup, trackGroups)
            }
        }
        return null
    }

    /**
     * The id is treated as a group index. With groups [en, fr], picking fr gives an override of
     * group 1, track 0. It also re-enables the renderer so the override takes effect.
     */
    override fun selectTrack(track: LanguageTrack) {
        val mappedTrackInfo = exoTrackSelector.currentMappedTrackInfo
        val trackGroups = mappedTrackInfo!!.getTrackGroups(rendererId)
        exoTrackSelector.setParameters(
            exoTrackSelector.parameters
                .buildUpon()
                .setRendererDisabled(rendererId, false)
                .setSelectionOverride(
                    rendererId,
                    trackGroups,
                    DefaultTrackSelector.SelectionOverride(track.internalId as Int, 0)
                )
                .build()
        )
    }

    override fun disableAllTracks() {
        exoTrackSelector.setParameters(
            exoTrackSelector.parameters
                .buildUpon()
                .setRendererDisabled(rendererId, true)
                .build()
        )
    }

    /**
     * This reflects requested parameters, not what the player is currently playing.
     */
    override fun getTrackSelectionState(): TrackSelectionState {
        if (exoTrackSelector.parameters.getRendererDisabled(rendererId)) {
            return TrackSelectionState(false)
        }

        val mappedTrackInfo = exoTrackSelector.currentMappedTrackInfo
        val trackGroups = mappedTrackInfo?.getTrackGroups(rendererId)
        if (trackGroups != null) {
            val override = exoTrackSelector.parameters.getSelectionOverride(rendererId, trackGroups)
            if (override != null) {
                val overrideGroup = trackGroups[override.groupIndex]
                val activeTrack = createLanguageTrack(overrideGroup, trackGroups)
                return TrackSelectionState(true, activeTrack)
            }
        }
        // Enabled with no override means the selector chooses the track itself.
        return TrackSelectionState(true)
    }

    /**
     * The language comes from the group's first format only, and "und" is used when it is missing.
     */
    private fun createLanguageTrack(trackGroup: TrackGroup, trackGroupArray: TrackGroupArray): LanguageTrack {
        return LanguageTrack(
            trackGroup.getFormat(0).language ?: "und",
            trackGroupArray.indexOf(trackGroup)
        )
    }
}
