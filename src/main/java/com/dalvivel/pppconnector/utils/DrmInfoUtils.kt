package com.dalvivel.pppconnector.utils

import com.dalvivel.vosplayer.DrmInfo
import org.json.JSONObject

/**
 * Builds the DrmInfo of an asset's drmInfo object: drmScheme (widevine, playready or clearkey),
 * drmLicenseUrl, drmKeyRequestProperties (an object of headers), drmKeyRotation and drmClearKeys
 * (the ClearKey key response, as an object or a string). Returns null when drmScheme is absent or
 * empty; an unknown scheme throws.
 */
fun buildDrmInfo(json: JSONObject): DrmInfo? {
    val scheme = json.optString("drmScheme")
    if (scheme.isEmpty()) return null
    val builder = DrmInfo.Builder()
        .scheme(DrmInfo.DrmScheme.values().first { it.string.equals(scheme, true) || it.name.equals(scheme, true) })
        .keyRotation(json.optBoolean("drmKeyRotation"))
    if (json.has("drmLicenseUrl")) builder.licenseUrl(json.getString("drmLicenseUrl"))
    json.optJSONObject("drmKeyRequestProperties")?.let { properties ->
        properties.keys().forEach { builder.addKeyRequestProperty(it, properties.getString(it)) }
    }
    if (json.has("drmClearKeys")) builder.clearKeys(json.get("drmClearKeys").toString().toByteArray())
    return builder.build()
}
