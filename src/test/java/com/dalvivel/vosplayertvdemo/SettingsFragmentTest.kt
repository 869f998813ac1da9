/*
 * Drives the TV demo app through a launched harness to check the Environment setting. With no
 * stored profile the app runs as production. Choosing Production again stores nothing, sends no
 * request and leaves devMode hidden. Choosing Development after the activity has been recreated
 * while settings were open still takes effect and shows the devMode view.
 */
package com.dalvivel.vosplayertvdemo

import android.content.Context
import android.view.View
import com.dalvivel.playersdk.tvdemoplayer.R
import com.dalvivel.playersdk.tvdemoplayer.newHarness
import com.dalvivel.playersdk.tvdemoplayer.waitForRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The environment switch: SettingsFragment and ProfileService. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsFragmentTest {
    @Test
    fun productionWhenNothingIsStoredAndChoosingItAgainChangesNothing() {
        val app = newHarness().launch()
        try {
            app.waitForRows()
            val prefs = app.activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
            // No profile key is written at launch, so production is the default because the key is
            // absent.
            assertFalse(prefs.contains("profile"))
            app.clickText("Settings")
            app.clickText("Environment")
            assertTrue("PRODUCTION" in app.visibleTexts())
            // The request count is taken before the choice so that a reload caused by reselecting
            // the current environment would show up.
            val requests = app.server.requestLog.size
            app.clickText("Production")
            // The wait gives any reload time to reach the server before the counts and preferences
            // are compared.
            app.waitMs(500)
            assertFalse(prefs.contains("profile"))
            assertEquals(requests, app.server.requestLog.size)
            assertEquals(View.GONE, app.activity.findViewById<View>(R.id.devMode).visibility)
        } finally {
            app.close()
        }
    }

    @Test
    fun settingsShownAcrossARecreatedScreenStillSwitch() {
        val app = newHarness().launch()
        try {
            app.waitForRows()
            app.clickText("Settings")
            // Recreating while settings are open checks that choices made on the new activity
            // still switch the environment.
            app.recreate()
            app.waitForRows()
            app.clickText("Environment")
            app.clickText("Development")
            // Switching reloads the rows, and once they are back the devMode view is visible.
            app.waitForRows()
            assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.devMode).visibility)
        } finally {
            app.close()
        }
    }
}
