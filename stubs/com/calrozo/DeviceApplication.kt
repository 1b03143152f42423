// Stand-in for what an Android device gives the app at start and Robolectric does not: the folder of
// the app's native libraries (SoLoader.init needs it), and ML Kit's start-up, which on a device
// MlKitInitProvider does from the manifest's MlKitComponentDiscoveryService entries. Named in
// src/test/resources/robolectric.properties.
package com.calrozo

import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File

class DeviceApplication : MainApplication() {

  override fun onCreate() {
    applicationInfo.nativeLibraryDir = File(applicationInfo.dataDir, "lib").path
    super.onCreate()
    MlKitContext.initializeIfNeeded(this)
  }
}
