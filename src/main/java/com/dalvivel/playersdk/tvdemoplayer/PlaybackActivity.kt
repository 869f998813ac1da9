/*
 * Plays an asset in a TV player fragment and, when the intent also carries an asset list that
 * contains that asset, lets the remote step through the list on a channel-switch layout. onCreate
 * decodes both from JSON extras, picks the layout, attaches a debug overlay addon, an optional PAL
 * addon and a profiling listener, and then calls loadAsset. Each loadAsset call stamps
 * loadStartTime and clears isPlayingStarted. The listener measures from that stamp to the first
 * playing event and to each file transfer, showing and logging the result. onKeyDown handles
 * channel keys only in fast-switching mode.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.dalvivel.vosplayer.MediaInfo
import com.dalvivel.vosplayer.PlaybackOption
import com.dalvivel.vosplayer.PlayerEventListener
import com.dalvivel.vosplayer.VosPlayerFragment
import com.dalvivel.vosplayer.addon.csab.GooglePalAddon
import com.dalvivel.vosplayer.addon.debug.DebugOverlayAddon
import com.dalvivel.vosplayer.event.PlayingEvent
import com.dalvivel.vosplayer.net.FileTransfer
import com.dalvivel.vosplayertvdemo.AssetItem
import com.dalvivel.vosplayertvdemo.Constants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlaybackActivity : FragmentActivity() {
    private var vosPlayerFragment: VosPlayerFragment? = null
    private var googlePalAddon: GooglePalAddon? = null
    private var assetItem: AssetItem? = null
    private var assetItemList: AssetItemList? = null
    private var channelTextView: TextView? = null
    private var switchTimeTextView: TextView? = null
    /**
     * Holds a System.nanoTime() reading, so the listener divides differences by 1,000,000 to get
     * milliseconds; a gap of 250,000,000 ns is shown as 250 ms.
     */
    private var loadStartTime: Long = 0
    private var isFastSwitching = false
    /**
     * The same option object is passed to every load and is applied again to the running player by
     * the red key.
     */
    private var playbackOption: PlaybackOption = PlaybackOption(null, "zho-Hant", null)
    private val debugOverlayAddon = DebugOverlayAddon()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        assetItem = Gson().fromJson(intent.getStringExtra(Constants.INTENT_EXTRA_ASSET_ITEM), AssetItem::class.java)
        assetItemList = Gson().fromJson(intent.getStringExtra(Constants.INTENT_EXTRA_ASSET_ITEM_LIST), AssetItemList::class.java)
        // Fast-switching mode needs both extras: the list must decode to non-null and must contain
        // the current asset, otherwise the plain layout is used and key handling falls through to
        // the default.
        if (assetItemList != null && assetItemList!!.contains(assetItem!!)) {
            isFastSwitching = true
            setContentView(R.layout.channel_switch_playback_activity)
        } else {
            isFastSwitching = false
            setContentView(R.layout.playback_activity)
        }
        channelTextView = findViewById(R.id.channelTextView)
        switchTimeTextView = findViewById(R.id.switchTimeTextView)
        vosPlayerFragment =
            supportFragmentManager.findFragmentById(R.id.harmonic_player_fragment) as VosPlayerFragment
        vosPlayerFragment!!.player.addAddon(debugOverlayAddon)
        // googlePalAddon stays null unless the asset's csab config enables PAL, and loadAsset uses
        // that null check to decide whether to prepare and append a nonce.
        if (assetItem?.csabConfig?.palEnabled == true) {
            googlePalAddon = GooglePalAddon(this)
            vosPlayerFragment!!.player.addAddon(googlePalAddon!!)
        }
        vosPlayerFragment!!.player.addPlayerEventListener(playerEventHandler)
        if (isFastSwitching) {
            // Key-down events are routed to onKeyDown; all other key events are consumed
            vosPlayerFragment!!.setOnKeyInterceptListener { v, keyCode, event ->
                if (event!= null && event.action == KeyEvent.ACTION_DOWN) {
                    onKeyDown(keyCode, event)
                } else {
                    true
                }
            }
        }
        loadAsset(assetItem)
    }

    override fun onDestroy() {
        // Detaches the listener so the player stops calling back into this destroyed activity.
        vosPlayerFragment?.player?.removePlayerEventListener(playerEventHandler)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The fragment's pause and resume are forwarded by hand from the activity's own lifecycle
        // callbacks.
        vosPlayerFragment?.onPause()
    }

    override fun onResume() {
        super.onResume()
        vosPlayerFragment?.onResume()
    }

    private val playerEventHandler: PlayerEventListener = object : PlayerEventListener {

        override fun onPlaying(event: PlayingEvent) {
            // Only the first playing event after each load is timed; later events are ignored
            // until loadAsset clears the flag again.
            if (!isPlayingStarted) {
                val duration = (System.nanoTime() - loadStartTime) / 1000000
                switchTimeTextView?.text = "${duration} ms"
                isPlayingStarted = true;
                val log = String.format("Playback started, time: %d\n", duration)
                Log.i("[Profile]", log)
            }
        }

        override fun onFileTransferStarted(transfer: FileTransfer) {
            val duration = (System.nanoTime() - loadStartTime) / 1000000
            val log = String.format("Transfer started, url: %s, time: %d\n", transfer.status.url, duration)
            Log.i("[Profile]", log)
        }

        override fun onFileTransferStopped(transfer: FileTransfer) {
            val duration = (System.nanoTime() - loadStartTime) / 1000000
            val log = String.format(
                "Transfer finished, url: %s, time: %d, size: %d\n",
                transfer.status.url,
                duration,
                transfer.status.byteTotal
            )
            Log.i("[Profile]", log)
        }
    }

    /**
     * Cleared by every loadAsset call and set by the first onPlaying, so the switch time shown
     * covers the latest channel change.
     */
    private var isPlayingStarted = false

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (!isFastSwitching) {
            return super.onKeyDown(keyCode, event)
        }
        // Back finishes the activity but does not return here, so it still goes on to
        // super.onKeyDown at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish()
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            debugOverlayAddon.debugOverlayEnabled = !debugOverlayAddon.debugOverlayEnabled
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_PROG_RED) {
            vosPlayerFragment!!.player.playbackOption = playbackOption
            return true
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_Z -> {
                // A null result from the list, or a missing list, makes loadAsset return at once,
                // so the key is consumed with no change.
                loadAsset(assetItemList?.getPreviousAsset(assetItem!!))
                return true
            }

            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_X -> {
                loadAsset(assetItemList?.getNextAsset(assetItem!!))
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun loadAsset(assetItem: AssetItem?) {
        if (assetItem == null) {
            return
        }
        // The current asset is updated before the coroutine runs, so a following next or previous
        // key steps from the newly chosen asset.
        this.assetItem = assetItem
        // Runs on the main dispatcher so the text views and the player can be touched directly,
        // and any exception in the block ends up in the toast below.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                loadStartTime = System.nanoTime()
                isPlayingStarted = false
                switchTimeTextView?.text = "- ms"
                // getIndex is zero-based, so index 0 is shown as "Channel 1".
                channelTextView?.text = "Channel " + (assetItemList!!.getIndex(assetItem) + 1)
                var urls = assetItem.urls
                if (googlePalAddon != null) {
                    // The addon is prepared with the first URL only, and the nonce is added to the
                    // URLs only when SSAI is reported as supported; otherwise the asset's own URLs
                    // are loaded.
                    googlePalAddon!!.prepareBeforeLoad(assetItem.urls[0])
                    if (googlePalAddon!!.isSSAISupported) {
                        urls = googlePalAddon!!.appendNonceToUrl(assetItem.urls)
                    }
                }

                vosPlayerFragment!!.player.load(
                    MediaInfo.Builder()
                        .title(assetItem.name)
                        .urls(urls)
                        .isLowLatency(assetItem.isLowLatency)
                        .drmInfo(assetItem.drmInfo)
                        .build(), playbackOption
                )
            } catch (e: Exception) {
                // The failure is reported with a long toast, and the previous content is left as
                // it is.
                Toast.makeText(applicationContext, "Error: " + e.localizedMessage, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }
}
