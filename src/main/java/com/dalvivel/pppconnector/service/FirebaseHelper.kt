package com.dalvivel.pppconnector.service

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * The Firebase apps of the production and development projects. Each named app is made once per
 * process and reused afterwards.
 */
class FirebaseHelper(context: Context) {
    val prodApp: FirebaseApp = getOrCreateApp(context, "prod")
    val devApp: FirebaseApp = getOrCreateApp(context, "dev")

    private fun getOrCreateApp(context: Context, name: String): FirebaseApp =
        FirebaseApp.getApps(context).firstOrNull { it.name == name } ?: FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:vos-demo-$name")
                .setApiKey("vos-demo-$name-api-key")
                .setProjectId("vos-demo-$name")
                .build(),
            name
        )
}
