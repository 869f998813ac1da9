package com.dalvivel.pppconnector.service

import android.app.Activity
import android.content.Context
import unnamed.Profile

/**
 * Keeps the chosen environment in the SharedPreferences file prefsName; PRODUCTION when none is
 * stored.
 */
class ProfileService(activity: Activity, prefsName: String) {
    private val sharedPref = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    var profile: Profile
        get() = Profile.valueOf(sharedPref.getString("profile", null) ?: Profile.PRODUCTION.name)
        set(value) {
            sharedPref.edit().putString("profile", value.name).apply()
        }
}
