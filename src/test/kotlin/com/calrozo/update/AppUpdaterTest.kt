/*
 * Serves a download from a local MockWebServer and checks what downloadAndInstall leaves behind.
 * On success that is the file in the cache's updates folder and the installer intent; on failure
 * it is a rejection and no intent.
 */
package com.calrozo.update

import android.content.Intent
import com.calrozo.RecordingPromise
import com.calrozo.RecordingReactContext
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = RecordingReactContext(app).module<AppUpdaterModule>()
  /**
   * Port 0 lets the system pick a free port; server.url gives the address the module is sent to.
   */
  private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

  @After
  fun tearDown() = server.shutdown()

  private fun download(response: MockResponse): RecordingPromise {
    server.enqueue(response)
    return RecordingPromise().also { module.downloadAndInstall(server.url("/app.apk").toString(), it) }.await()
  }

  @Test
  fun downloadsTheApkToTheCacheAndOpensTheInstaller() {
    // 20,000 bytes of a repeating pattern, each value it×31 cut to a byte, so a truncated or
    // reordered copy fails the compare.
    val apk = ByteArray(20_000) { (it * 31).toByte() }

    assertEquals(true, download(MockResponse().setBody(Buffer().write(apk))).value)

    val file = File(app.cacheDir, "updates").listFiles()!!.single()
    assertArrayEquals(apk, file.readBytes())
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("content://com.calrozo.fileprovider/cache/updates/${file.name}", install.data.toString())
    assertEquals("application/vnd.android.package-archive", install.type)
    // Exactly these two flags: the read grant lets the installer open the content URI, and the
    // new-task flag is needed when starting from the application context.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK, install.flags)
  }

  @Test
  fun anHttpErrorOrAnEmptyBodyRejectsAndOpensNothing() {
    val notFound = download(MockResponse().setResponseCode(404))
    assertEquals("update_failed", notFound.code)
    assertTrue(notFound.message, notFound.message!!.contains("404"))

    assertEquals("update_failed", download(MockResponse().setBody("")).code)
    // Neither failure opened an installer.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
