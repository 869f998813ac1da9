/*
 * Tests AssetStorageHelper's storage round trip on a Robolectric activity. Each asset type is
 * saved and loaded separately, and a missing type makes its loader throw NullPointerException.
 * clearAllAssetsFromStorage removes both types, so both loaders throw again.
 */
package com.dalvivel.vosplayertvdemo.utils

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetStorageHelperTest {
    @Test
    fun missingKeyThrowsUntilSavedAndAgainAfterClear() {
        val helper = AssetStorageHelper(Robolectric.buildActivity(Activity::class.java).create().get())
        val e = assertThrows(NullPointerException::class.java) { helper.loadPPPAssetsFromStorage() }
        // The message names the missing type in lower case.
        assertEquals("No assets found for type ppp", e.message)
        assertThrows(NullPointerException::class.java) { helper.loadLiveChannelAssetsFromStorage() }

        // PPP assets are saved as a JSON object and live channels as a JSON array, each under its
        // own type.
        helper.saveAssetsToStorage(AssetStorageHelper.AssetType.PPP, JSONObject().put("Row", JSONArray()))
        helper.saveAssetsToStorage(AssetStorageHelper.AssetType.LIVE_CHANNEL, JSONArray().put("x"))
        // The PPP object comes back with the same JSON text, and the live channel array keeps its
        // element.
        assertEquals("{\"Row\":[]}", helper.loadPPPAssetsFromStorage().toString())
        assertEquals("x", helper.loadLiveChannelAssetsFromStorage().getString(0))

        helper.clearAllAssetsFromStorage()
        assertThrows(NullPointerException::class.java) { helper.loadPPPAssetsFromStorage() }
        assertThrows(NullPointerException::class.java) { helper.loadLiveChannelAssetsFromStorage() }
    }
}
