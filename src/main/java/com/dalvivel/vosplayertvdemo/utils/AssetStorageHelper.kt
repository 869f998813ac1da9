/*
 * Keeps asset lists as JSON text in the activity's private preferences, under the keys "ppp" and
 * "live_channel", and parses them back.
 */
package com.dalvivel.vosplayertvdemo.utils

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// This class is used to store the assets to SharedPreferences
class AssetStorageHelper(activity: Activity) {
    interface AssetType {
        companion object {
            const val PPP = "ppp"
            const val LIVE_CHANNEL = "live_channel"
        }
    }

    /**
     * Activity.getPreferences keys the file by the activity's class, so each activity has its own
     * store.
     */
    private val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)

    fun saveAssetsToStorage(type: String, assets: Any) {
        // toString() of a JSONObject or JSONArray gives JSON text that the load methods parse
        // back.
        sharedPref.edit().putString(type, assets.toString()).apply()
    }

    fun loadPPPAssetsFromStorage(): JSONObject {
        return JSONObject(loadAssetsFromStorage(AssetType.PPP))
    }

    fun loadLiveChannelAssetsFromStorage(): JSONArray {
        return JSONArray(loadAssetsFromStorage(AssetType.LIVE_CHANNEL))
    }

    private fun loadAssetsFromStorage(type: String): String {
        // A missing key throws NullPointerException; callers get no empty default.
        return sharedPref.getString(type, null) ?: throw NullPointerException("No assets found for type $type")
    }

    fun clearAllAssetsFromStorage() {
        sharedPref.edit().remove(AssetType.PPP).apply()
        sharedPref.edit().remove(AssetType.LIVE_CHANNEL).apply()
    }
}
