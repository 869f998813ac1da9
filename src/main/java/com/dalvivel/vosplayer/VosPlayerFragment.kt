/*
 * Sets up a leanback playback fragment. It inflates a layout named player_view from the host app's
 * resources into the base view, finds the player view in it, and wraps that view in a
 * VosPlayerImpl exposed as player. If the fragment was declared in XML with requireLeanbackAdapter
 * set, an adapter and glue connect leanback's transport controls to the player, and each addon
 * added later gets secondary actions. Resume and pause go to the view and to every addon, and the
 * player is stopped when the view is destroyed.
 */
package com.dalvivel.vosplayer

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import com.dalvivel.vosplayer.addon.PlayerAddon
import com.dalvivel.vosplayer.baseplayer.AbstractPlayerView
import com.dalvivel.vosplayer.leanback.LeanbackPlayerAdapter
import com.dalvivel.vosplayer.leanback.VosPlayerGlue

class VosPlayerFragment : PlaybackSupportFragment() {

    /**
     * Assigned in onCreateView, and the lifecycle callbacks below read it, so they rely on running
     * after that.
     */
    lateinit var player: VosPlayer
    private var playerView: AbstractPlayerView? = null
    private lateinit var v: ViewGroup
    private var attrs: AttributeSet? = null

    /**
     * attrs is only set when the fragment is declared in a layout file; a fragment added from code
     * has none, and its attributes take their defaults.
     */
    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        this.attrs = attrs
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast assumes the leanback base view is a ViewGroup, because the player layout is
        // inflated into it and its children are reordered later.
        v = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        val ctx = context!!
        // The layout and the id are both looked up by the name player_view in the host app's
        // package, so the app must supply both, and the view with that id must be an
        // AbstractPlayerView.
        val layoutId = resources.getIdentifier("player_view", "layout", ctx.packageName)
        layoutInflater.inflate(layoutId, v)
        val viewId = resources.getIdentifier("player_view", "id", ctx.packageName)
        playerView = v.findViewById(viewId)
        playerView!!.init()
        player = VosPlayerImpl(playerView!!)
        // When attrs is null, as for a fragment added from code, the flag reads its default of
        // false and no leanback adapter is set up.
        val ta = ctx.obtainStyledAttributes(attrs, R.styleable.VosPlayerFragment)
        val requireLeanbackAdapter = ta.getBoolean(R.styleable.VosPlayerFragment_requireLeanbackAdapter, false)
        ta.recycle()
        if (requireLeanbackAdapter) {
            setupTvAdapter()
        }
        return v
    }

    private fun setupTvAdapter() {
        playerView?.disableNativeControl()
        val playerAdapter = LeanbackPlayerAdapter(player)
        val playerGlue = VosPlayerGlue(this , playerAdapter)
        playerGlue.setHost(PlaybackSupportFragmentGlueHost(this))
        playerGlue.playWhenPrepared()
        // The cast holds because onCreateView always assigns a VosPlayerImpl before this runs.
        val leanbackPlayer = player as VosPlayerImpl
        // Only addons added after this listener is registered get secondary actions from it.
        leanbackPlayer.addonListeners.add(object : VosPlayerImpl.AddonListener {
            override fun onAddonAdded(addon: PlayerAddon) {
                playerGlue.addSecondaryActions(addon)
            }
        })
        // Move the player view to the bottom of the stack, behind the leanback controls
        for (i in 0 until v.childCount) {
            val child = v.getChildAt(i)
            if (child is AbstractPlayerView) {
                v.removeView(child)
                v.addView(child, 0)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        playerView?.onResume()
        for (addon in player.addons) {
            addon.onViewResume()
        }
    }

    override fun onPause() {
        super.onPause()
        playerView?.onPause()
        for (addon in player.addons) {
            addon.onViewPause()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        player.stop()
    }
}
