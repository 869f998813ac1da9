package com.dalvivel.pppconnector.service

import android.app.Activity
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import unnamed.CommonConstants
import unnamed.Profile

class AssetService(activity: Activity, prefsName: String) {
    private val profileService = ProfileService(activity, prefsName)

    /**
     * Blocking GET of the current profile's PPP asset list; the token, if any, goes as a bearer
     * token. Throws on any failure, so callers must not run it on the main thread.
     */
    fun getPPPAssets(token: String): JSONObject {
        val baseUrl = if (profileService.profile == Profile.PRODUCTION) CommonConstants.production.baseUrl else CommonConstants.development.baseUrl
        val connection = URL("$baseUrl/ppp/assets").openConnection() as HttpURLConnection
        try {
            if (token.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("PPP assets: HTTP ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
