/*
 * Reports whether the package manager lists the leanback feature, as Android TV devices do.
 */
package com.dalvivel.vosplayer.utils

import android.content.Context
import android.content.pm.PackageManager

internal object DeviceUtil {
  fun isLeanbackDevice(context: Context): Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  }
}
