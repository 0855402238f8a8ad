// Stand-in for expo-modules-core's AppContext: what the host hands a module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
