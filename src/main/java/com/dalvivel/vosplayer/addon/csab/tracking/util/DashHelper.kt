package com.dalvivel.vosplayer.addon.csab.tracking.util

import com.dalvivel.vosplayer.baseplayer.AbstractPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Utility helper class for DASH stream.
 */
internal object DashHelper {
    /**
     * Get the DASH MPD time in millisecond, based on the player position and the starting media time of the DVR window.
     *
     * @param player The player instance
     * @return The DASH MPD time in millisecond.
     */
    suspend fun getMpdTimeMs(player: AbstractPlayer): Long{
        // The player is read on the Main dispatcher, whatever thread the caller is on.
        return withContext(Dispatchers.Main){
            // E.g. position 5000 ms with window start 1000000 ms gives 1005000; with no DVR window
            // the position is returned alone.
            player.getCurrentPositionInMS() + (player.dvrWindow?.startingMediaTimeMs ?: 0L)
        }
    }
}
