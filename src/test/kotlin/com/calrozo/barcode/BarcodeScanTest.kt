/*
 * Drives a scan from the module's promise to the scan screen and back. startScan launches
 * BarcodeScanActivity for a result, and the test opens that screen with a camera and feeds it NV21
 * preview frames with an EAN-13 drawn in. It then passes the screen's result through the context's
 * onActivityResult to settle the promise.
 */
package com.calrozo.barcode

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calrozo.RecordingPromise
import com.calrozo.RecordingReactContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = RecordingReactContext(app)
  private val module = context.module<BarcodeScanModule>()
  /**
   * startScan launches from this activity; a context never resumed has none, which the NO_ACTIVITY
   * case relies on.
   */
  private val host = context.resumeHost()

  /**
   * Registers camera 0 as back-facing at 90 degrees, so the scan screen has a camera to open.
   */
  @Before
  fun setUp() =
      ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })

  /** startScan opens the scan screen; returns the promise and the request code of that launch. */
  private fun startScan(): Pair<RecordingPromise, Int> {
    val promise = RecordingPromise()
    module.startScan(promise)
    // The request code recorded here is the one the result must come back with.
    val started = shadowOf(host).nextStartedActivityForResult
    assertEquals(BarcodeScanActivity::class.java.name, started.intent.component!!.className)
    return promise to started.requestCode
  }

  /** The scan screen with the camera granted and its preview running. */
  private fun openScreen(): Pair<BarcodeScanActivity, Camera> {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // Robolectric never creates the SurfaceView's surface, so surfaceCreated is called by hand;
    // after it the screen's camera field holds the open camera.
    val screen = Robolectric.buildActivity(BarcodeScanActivity::class.java).setup().get()
    screen.surfaceCreated(ReflectionHelpers.getField<SurfaceView>(screen, "surfaceView").holder)
    return screen to ReflectionHelpers.getField(screen, "camera")
  }

  /** An NV21 preview frame (640x480, the preview size chosen) whose luminance shows [code], or blank. */
  private fun frame(code: String?): ByteArray {
    val width = 640
    val height = 480
    // NV21 is width×height luminance bytes followed by half as many chroma bytes: 307,200 plus
    // 153,600 is 460,800. Luminance -1 (0xFF) is white and chroma -128 (0x80) is neutral.
    val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
    if (code != null) {
      val bars = EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 160)
      for (y in 0 until bars.height) for (x in 0 until bars.width) {
        // The 400×160 code is centred: (640-400)/2 gives the x offset 120 and (480-160)/2 the y
        // offset 160; dark modules get luminance 0.
        if (bars[x, y]) frame[(y + 160) * width + x + 120] = 0
      }
    }
    return frame
  }

  private fun button(screen: Activity, text: String): View {
    // Searches the view tree depth-first; the first TextView whose text equals the label wins, and
    // finding none fails the test at the !!.
    fun find(view: View): View? = when {
      view is TextView && view.text == text -> view
      view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
      else -> null
    }
    return find(screen.window.decorView)!!
  }

  @Test
  fun startScanResolvesWithTheCodeReadFromTheCamera() {
    val (promise, requestCode) = startScan()
    val (screen, camera) = openScreen()

    // EAN13Writer needs a valid check digit: 6+0+2+4+6+8 plus 3×(9+1+3+5+7+9) is 128, so the last
    // digit is 2.
    shadowOf(camera).invokePreviewCallback(frame("6901234567892"))
    shadowOf(Looper.getMainLooper()).idle()

    assertTrue(screen.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    // The screen's result is handed on as React Native would hand it on, with the recorded request
    // code, and the module resolves with the scanned text.
    context.onActivityResult(host, requestCode, Activity.RESULT_OK, shadowOf(screen).resultIntent)
    assertEquals("6901234567892", promise.value)
  }

  @Test
  fun aFrameWithNoCodeLeavesTheScreenOpen() {
    startScan()
    val (screen, camera) = openScreen()

    shadowOf(camera).invokePreviewCallback(frame(null))
    shadowOf(Looper.getMainLooper()).idle()

    assertFalse(screen.isFinishing)
  }

  @Test
  fun torchButtonSwitchesTheFlashToTorchAndBack() {
    startScan()
    val (screen, camera) = openScreen()
    shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)

    // The label must match exactly, emoji and space included; the first click sets torch and the
    // second sets off.
    button(screen, "💡 闪光灯").performClick()
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
    button(screen, "💡 闪光灯").performClick()
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
  }

  @Test
  fun cancelRejectsCancelled() {
    val (promise, requestCode) = startScan()
    val (screen, _) = openScreen()

    button(screen, "取消").performClick()

    assertTrue(screen.isFinishing)
    // Here the screen's own result code is passed on, and the module maps the cancel to CANCELLED.
    context.onActivityResult(host, requestCode, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    assertEquals("CANCELLED", promise.code)
  }

  @Test
  fun startScanRejectsWhileOneIsPendingOrWithNoActivity() {
    startScan()
    // The first launch hasn't come back, so a second call on the same module rejects at once with
    // BUSY.
    val busy = RecordingPromise().also { module.startScan(it) }
    assertEquals("BUSY", busy.code)

    val noActivity = RecordingPromise().also { RecordingReactContext(app).module<BarcodeScanModule>().startScan(it) }
    assertEquals("NO_ACTIVITY", noActivity.code)
  }

  @Test
  fun cameraDeniedClosesTheScreenAndGrantedOverAnExistingSurfaceOpensTheCamera() {
    shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    val screen = Robolectric.buildActivity(BarcodeScanActivity::class.java).setup().get()
    val request = shadowOf(screen).lastRequestedPermission

    // Setup asked for the camera; answering that request with DENIED finishes the screen.
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))

    assertTrue(screen.isFinishing)

    // The permission dialog pauses the screen over the surface it keeps, so no surfaceCreated follows the grant.
    val controller = Robolectric.buildActivity(BarcodeScanActivity::class.java).setup().pause()
    val granted = controller.get()
    val surface = Surface(SurfaceTexture(0))
    // A SurfaceHolder whose only answer is the surface; every other method gets null.
    val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
      if (method.name == "getSurface") surface else null
    } as SurfaceHolder
    ReflectionHelpers.setField(granted, "surfaceView", object : SurfaceView(granted) { override fun getHolder() = holder })
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    controller.resume()

    assertNotNull(ReflectionHelpers.getField(granted, "camera"))
  }
}
