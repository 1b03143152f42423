/*
 * Sets up the process for React Native: onCreate starts SoLoader with the merged library mapping
 * so native code can load, and the host runs the bundle's index entry on Hermes with the core and
 * app packages.
 */
package com.calrozo

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.facebook.react.soloader.OpenSourceMergedSoMapping

/**
 * The application named in the manifest. Its React Native host hands React Native the core
 * modules and the app's own [CalroZoPackage].
 */
open class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), CalroZoPackage())

        override fun getJSMainModuleName(): String = "index"

        // False means the bundled JavaScript is run, with no development server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isHermesEnabled: Boolean = true
      }

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
