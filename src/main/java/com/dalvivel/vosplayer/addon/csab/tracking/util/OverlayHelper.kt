package com.dalvivel.vosplayer.addon.csab.tracking.util

import android.view.View
import android.view.ViewGroup

/**
 * OverlayHelper provides utility functions for displaying the overlay view above the player view.
 */
object OverlayHelper {
    /**
     * Add the overlay view to the container view.
     *
     * This function checks whether the overlay view has a parent view that's not the same as the container view.
     * If so, the overlay view will be removed from its original parent view.
     * The overlay view will then be added to the container view if it has no parent.
     *
     * @param view The overlay view that will be added as the child of the container view.
     * @param containerView The container view
     */
    fun addViewToContainerView(view: View, containerView: ViewGroup){
        var parent = view.parent
        // A view may have only one parent, and adding a view that already has one throws.
        if(parent != null && parent is ViewGroup && parent != containerView){
            parent.removeView(view)
            parent = null
        }

        // Already a child of containerView means nothing is done; a parent that is not a ViewGroup
        // is kept and the view is not added.
        if(parent == null) {
            containerView.addView(view)
        }
    }
}
