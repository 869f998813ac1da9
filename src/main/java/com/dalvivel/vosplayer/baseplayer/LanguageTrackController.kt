package com.dalvivel.vosplayer.baseplayer

/**
 * Interface for controlling language track selection.
 */
interface LanguageTrackController {
    /** Currently active language track, or `null` if there is none. */
    val activeTrack: LanguageTrack?

    /** Snapshot of the current track selection state. */
    val trackSelectionState: TrackSelectionState

    /** List of available language tracks. */
    val tracks: List<LanguageTrack>

    /** Selects a specific language track for playback. */
    fun selectTrack(track: LanguageTrack)

    /** Disables all language tracks. */
    fun disableAllTracks()
}
