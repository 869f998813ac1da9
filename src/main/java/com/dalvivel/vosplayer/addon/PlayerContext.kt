/*
 * A mutable holder, with every field null by default, for the wrapped player, its view, an overlay
 * container and the Android context.
 */
package com.dalvivel.vosplayer.addon

import android.content.Context
import android.view.ViewGroup
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer

data class PlayerContext(
    var wrappedPlayer: AbstractPlayer? = null,
    var playerView: ViewGroup? = null,
    var overlayViewContainer : ViewGroup? = null,
    var androidContext : Context? = null,
)
