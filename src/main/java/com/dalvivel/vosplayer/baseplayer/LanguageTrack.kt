package com.dalvivel.vosplayer.baseplayer

/**
 * Represents a language track.
 *
 * @property code Language code of the track
 * @property internalId Player-specific identifier for the track
 */
data class LanguageTrack(
    val code: String,
    val internalId: Any
)
