/*
 * Defines a leanback action with the fixed id 300 whose icon is the settings drawable, loaded when
 * the action is created.
 */
package com.dalvivel.vosplayer.leanback.synclive

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import androidx.leanback.widget.Action
import com.dalvivel.vosplayer.R

class SyncLivePlaybackAction(context: Context) : Action(300L) {

    init {
        icon = AppCompatResources.getDrawable(context, R.drawable.ic_settings)
    }

}
