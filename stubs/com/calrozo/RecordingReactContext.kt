// Stand-in for React Native's JavaScript side: a bridge context with no JavaScript engine behind it,
// which records the events the modules emit to JavaScript and hands out the app's native modules
// the way React Native takes them, from each package of MainApplication's React Native host.
package com.calrozo

import android.app.Activity
import android.app.Application
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric

class RecordingReactContext(app: Application) : BridgeReactContext(app) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  val modules: List<NativeModule> by lazy {
    val host = (app as ReactApplication).reactNativeHost
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    // React Native takes a BaseReactPackage's modules (MainReactPackage's core ones) lazily by name,
    // and every other package's from createNativeModules.
    @Suppress("UNCHECKED_CAST")
    (getPackages.invoke(host) as List<ReactPackage>).filter { it !is BaseReactPackage }
        .flatMap { it.createNativeModules(this) }
  }

  inline fun <reified T : NativeModule> module(): T = modules.filterIsInstance<T>().single()

  /** A resumed activity in front, as MainActivity is on a device: the modules' currentActivity. */
  fun resumeHost(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also { onHostResume(it) }

  /**
   * Every JavaScript module asked for is this one recorder, so only RCTDeviceEventEmitter casts,
   * and emit records the event instead of sending it to JavaScript.
   */
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      jsInterface.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          events.add(eventName to data)
        }
      })
}
