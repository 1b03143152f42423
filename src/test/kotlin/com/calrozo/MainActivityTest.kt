/*
 * Builds MainActivity in Robolectric and checks how far it gets before Hermes stops it. Setup
 * throws UnsatisfiedLinkError naming libhermes.so, yet the activity already exists, its delegate
 * is the default one for the CalroZo component, and AppCompat accepted its theme.
 */
package com.calrozo

import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /** React Native's JavaScript engine is a native library that can't load on the JVM: the wall. */
  @Test
  fun opensThroughAppCompatIntoReactNativeUpToTheJavaScriptEngine() {
    val controller = Robolectric.buildActivity(MainActivity::class.java)

    // The error is caught rather than failing the test, so the half-started activity can still be
    // read.
    val error = assertThrows(UnsatisfiedLinkError::class.java) { controller.setup() }

    assertTrue(error.message, error.message!!.contains("libhermes.so"))
    val activity = controller.get()
    val delegate = activity.reactActivityDelegate
    assertTrue(delegate is DefaultReactActivityDelegate)
    assertEquals("CalroZo", delegate.mainComponentName)
    // AppCompat's own check of the theme: it throws unless the theme is a Theme.AppCompat one.
    assertNull(activity.supportActionBar)
  }
}
