/*
 * Holds what an addon may need during playback in one mutable object: the media and its playback
 * option, the wrapped player and its view, the Android context, a file transfer manager and a stat
 * collector. Every field is nullable and defaults to null, and as a data class its equality and
 * copy cover all seven fields.
 */
package com.dalvivel.vosplayer.addon

import android.content.Context
import android.view.ViewGroup
import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.MediaStatCollector
import com.dalvivel.vosplayer.PlaybackOption
import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import com.dalvivel.vosplayer.net.FileTransferManager

data class PlaybackContext(
    var mediaInfo: MediaInfo? = null,
    var playbackOption: PlaybackOption? = null,
    var wrappedPlayer: AbstractPlayer? = null,
    var playerView: ViewGroup? = null,
    var androidContext: Context? = null,
    var fileTransferManager: FileTransferManager? = null,
    var mediaStatCollector: MediaStatCollector? = null,
)
