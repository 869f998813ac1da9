package com.dalvivel.vosplayer.baseplayer

/**
 * Represents the current state of language track selection.
 *
 * @property enabled Whether language track selection is enabled
 * @property selectedTrack The currently selected language track, or null if none selected
 */
data class TrackSelectionState(
    val enabled: Boolean,
    val selectedTrack: LanguageTrack? = null
)
