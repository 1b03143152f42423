// Stand-in for React Native's native bridge: Arguments builds JNI-backed maps and arrays, and that
// native library can't load on the JVM. This Robolectric shadow hands out the Java-only ones.
package com.calrozo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}
