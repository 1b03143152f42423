// Stand-in for what an Android device gives the app at start and Robolectric does not: the folder of
// the app's native libraries (SoLoader.init needs it); ML Kit's start-up, which on a device
// MlKitInitProvider does from the manifest's MlKitComponentDiscoveryService entries; and a fresh
// process, where Robolectric's shared sandbox keeps the previous test's static state (FileProvider's
// paths under that test's cache dir, ProductVisionModule's pending promise). Named in
// src/test/resources/robolectric.properties.
package com.calrozo

import androidx.core.content.FileProvider
import com.calrozo.vision.ProductVisionModule
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import org.robolectric.util.ReflectionHelpers

class DeviceApplication : MainApplication() {

  override fun onCreate() {
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    ReflectionHelpers.setStaticField(ProductVisionModule::class.java, "pending", null)
    // On a device Android sets this folder; here it is set before MainApplication.onCreate runs
    // SoLoader.init.
    applicationInfo.nativeLibraryDir = File(applicationInfo.dataDir, "lib").path
    super.onCreate()
    MlKitContext.initializeIfNeeded(this)
  }
}
