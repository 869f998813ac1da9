// Stand-in for Cronet's org.chromium.net.impl.NativeCronetProvider (see
// stubs/org/chromium/net/CronetEngine.kt): it only creates engine builders.
package org.chromium.net.impl

import android.content.Context
import org.chromium.net.CronetEngine

class NativeCronetProvider(context: Context) {
    fun createBuilder() = CronetEngine.Builder()
}
