// The start, as README says: `mvn -q test -Dtest=Start`. The app is created from the manifest under
// Robolectric; its modules come from MainApplication's React Native host. React Native's JavaScript
// engine is native and can't run here, so the start prints what JavaScript would be given.
package com.calrozo

import com.calrozo.update.AppInfoModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val context = RecordingReactContext(RuntimeEnvironment.getApplication())
    context.modules.forEach { println(it.name) }
    println(context.module<AppInfoModule>().constants)
  }
}
