/*
 * Builds the five native modules React Native exposes to JavaScript, each on the context React
 * Native passes in, and supplies no view managers. MainApplication's host lists this package after
 * MainReactPackage, and StartTest expects the modules' names in this order.
 */
package com.calrozo

import com.calrozo.barcode.BarcodeScanModule
import com.calrozo.bluetooth.BluetoothPrinterModule
import com.calrozo.update.AppInfoModule
import com.calrozo.update.AppUpdaterModule
import com.calrozo.vision.ProductVisionModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own native modules, by the names the JavaScript side calls them. It has no views.
 */
class CalroZoPackage : ReactPackage {

  /**
   * Each call makes new module instances rather than reusing earlier ones.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          BarcodeScanModule(reactContext),
          BluetoothPrinterModule(reactContext),
          AppInfoModule(reactContext),
          AppUpdaterModule(reactContext),
          ProductVisionModule(reactContext),
      )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
