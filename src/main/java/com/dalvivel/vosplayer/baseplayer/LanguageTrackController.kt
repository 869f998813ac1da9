package com.dalvivel.vosplayer.baseplayer

/**
 * Interface for controlling language track selection.
 */
interface LanguageTrackController {
    /** Currently active language track, or `null` if there is none. */
    fun getActiveTrack(): LanguageTrack?

    /** Snapshot of the current track selection state. */
    fun getTrackSelectionState(): TrackSelectionState

    /** List of available language tracks. */
    fun getTracks(): List<LanguageTrack>

    /** Selects a specific language track for playback. */
    fun selectTrack(track: LanguageTrack)

    /** Disables all language tracks. */
    fun disableAllTracks()
}
