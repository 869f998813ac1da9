/*
 * Shows the asset selection layout with a Leanback BackgroundManager that onCreate attaches to the
 * window; onStart then sets the background drawable.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BackgroundManager

class AssetSelectionActivity : FragmentActivity() {
    lateinit var backgroundManager: BackgroundManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.asset_selection_activity)
        backgroundManager = BackgroundManager.getInstance(this)
        backgroundManager.attach(window)
    }

    override fun onStart() {
        super.onStart()
        // Needs the attach from onCreate to have run first; this is reapplied on every start.
        backgroundManager.drawable = ContextCompat.getDrawable(applicationContext, R.drawable.background)
    }
}
