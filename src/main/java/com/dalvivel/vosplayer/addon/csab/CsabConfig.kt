package com.dalvivel.vosplayer.addon.csab

import org.json.JSONObject

/**
 * An asset's "csabConfig" object. It holds plain fields only, so it survives a Gson round trip.
 */
class CsabConfig(json: JSONObject) {
    val palEnabled: Boolean = json.optBoolean("palEnabled", false)
}
