/*
 * Checks what the running MainApplication hands React Native: the app package's modules by
 * JavaScript name in list order, and AppInfo's constants from the build's version and package
 * name.
 */
package com.calrozo

import com.calrozo.update.AppInfoModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

  @Test
  fun hostGivesTheFiveModulesByTheirJavaScriptNames() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    // This context leaves out MainReactPackage's core modules, so only the app's five appear.
    val context = RecordingReactContext(app)

    assertEquals(
        listOf("BarcodeScan", "BluetoothPrinter", "AppInfo", "AppUpdater", "ProductVision"),
        context.modules.map { it.name })
    assertEquals(
        mapOf("versionName" to "1.3.0", "versionCode" to 4, "packageName" to "com.calrozo"),
        context.module<AppInfoModule>().constants)
  }
}
