/*
 * Tests photo capture and matching in ProductVisionModule. takePhoto and pickImage start
 * VisionCaptureActivity, which launches the camera or gallery for a result. The test delivers that
 * result to the relay, and the promise resolves with a map whose uri is a JPEG data URI.
 * matchPhoto ranks the given keys against a packaged drawable sent as a PNG data URI.
 */
package com.calrozo.vision

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.calrozo.RecordingPromise
import com.calrozo.RecordingReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class ProductVisionTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = RecordingReactContext(app)
  private val module = context.module<ProductVisionModule>()
  private val host = context.resumeHost()

  /** Starts a capture and opens VisionCaptureActivity as the module asks; returns what it launched. */
  private fun capture(start: (RecordingPromise) -> Unit): Triple<RecordingPromise, Activity, Intent> {
    // The module starts the relay with a plain startActivity; the test builds it from that intent,
    // and setup makes it launch the camera or gallery for a result.
    val promise = RecordingPromise().also(start)
    val started = shadowOf(host).nextStartedActivity
    assertEquals(VisionCaptureActivity::class.java.name, started.component!!.className)
    val screen = Robolectric.buildActivity(VisionCaptureActivity::class.java, started).setup().get()
    return Triple(promise, screen, shadowOf(screen).nextStartedActivityForResult.intent)
  }

  private fun jpeg(file: File, width: Int, height: Int) = file.outputStream().use {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
  }

  private fun decodedDataUri(promise: RecordingPromise): Bitmap {
    val uri = (promise.value as JavaOnlyMap).getString("uri")!!
    assertTrue(uri, uri.startsWith("data:image/jpeg;base64,"))
    val bytes = Base64.decode(uri.substringAfter("base64,"), Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  }

  @Test
  fun takePhotoResolvesTheCameraPictureScaledToAJpegDataUri() {
    val (promise, screen, camera) = capture(module::takePhoto)
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
    // The output is a FileProvider content URI for a file directly in the cache dir, named by its
    // last path segment, which is where the test writes the photo.
    val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    assertEquals("content://com.calrozo.fileprovider/cache/${output.lastPathSegment}", output.toString())

    jpeg(File(app.cacheDir, output.lastPathSegment!!), 1280, 960)
    // No result data is needed, since the camera writes to the output URI.
    shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)

    val photo = decodedDataUri(promise)
    // The longer side becomes 640 with the aspect kept: 1280×960 scales by 0.5 to 640×480, and in
    // the gallery test 900×1600 scales by 0.4 to 360×640.
    assertEquals(640 to 480, photo.width to photo.height)
    assertTrue(screen.isFinishing)
  }

  @Test
  fun aRelayRecreatedWhileTheCameraIsOpenWaitsAndResolvesThePhoto() {
    val promise = RecordingPromise().also(module::takePhoto)
    val relay = Robolectric.buildActivity(VisionCaptureActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    val camera = shadowOf(relay.get()).nextStartedActivity
    val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

    // Recreating the relay while the camera is open leaves the promise unsettled and must not
    // relaunch the camera; the generateSequence drains every start the new screen made.
    val screen = relay.recreate().get()
    assertNull(promise.code)
    assertFalse(MediaStore.ACTION_IMAGE_CAPTURE in generateSequence { shadowOf(screen).nextStartedActivity }.map { it.action })

    jpeg(File(app.cacheDir, output.lastPathSegment!!), 1280, 960)
    // The result reaches the recreated screen, which still completes the capture.
    shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null)
    assertEquals(640 to 480, decodedDataUri(promise).let { it.width to it.height })
  }

  @Test
  fun pickImageResolvesTheChosenImageTheSameWay() {
    val (promise, screen, gallery) = capture(module::pickImage)
    assertEquals(Intent.ACTION_GET_CONTENT to "image/*", gallery.action to gallery.type)

    val picked = File(app.cacheDir, "picked.jpg").also { jpeg(it, 900, 1600) }
    // The gallery's answer is a file URI in the result data.
    shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

    val photo = decodedDataUri(promise)
    assertEquals(360 to 640, photo.width to photo.height)
  }

  @Test
  fun aCancelledCameraOrNoImageRejectsCancelledAndASecondCaptureRejectsBusy() {
    val (cancelled, camera, cameraIntent) = capture(module::takePhoto)
    // pickImage rejects BUSY at once while the photo is pending.
    assertEquals("BUSY", RecordingPromise().also(module::pickImage).code)
    shadowOf(camera).receiveResult(cameraIntent, Activity.RESULT_CANCELED, null)
    assertEquals("CANCELLED", cancelled.code)

    val (nothing, gallery, galleryIntent) = capture(module::pickImage)
    // RESULT_OK with no data means nothing was picked, so this rejects CANCELLED too; this capture
    // was allowed because the first had settled.
    shadowOf(gallery).receiveResult(galleryIntent, Activity.RESULT_OK, null)
    assertEquals("CANCELLED", nothing.code)
  }

  @Test
  fun matchPhotoRanksTheProductsBestFirst() {
    val id = app.resources.getIdentifier("src_assets_products_blue_circle", "drawable", app.packageName)
    val png = app.resources.openRawResource(id).use { it.readBytes() }
    val photo = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

    val ranked = RecordingPromise().also {
      // missing is left out of the result: only the two keys are ranked.
      module.matchPhoto(photo, JavaOnlyArray.of("red_square", "blue_circle", "missing"), it)
    }.value as JavaOnlyArray

    assertEquals(listOf("blue_circle", "red_square"), (0 until ranked.size()).map { ranked.getMap(it)!!.getString("key") })
    // The photo is blue_circle's own image, so its score is exactly 1.0 and red_square ranks below
    // it.
    assertEquals(1.0, ranked.getMap(0)!!.getDouble("score"), 0.0)
    assertTrue(ranked.getMap(1)!!.getDouble("score") < 1.0)

    // As on a device, BitmapFactory gives no bitmap for bytes that are not an image.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val notAnImage = RecordingPromise().also { module.matchPhoto("data:image/jpeg;base64,bm90IGFuIGltYWdl", JavaOnlyArray.of("red_square"), it) }
    assertEquals("MATCH_FAILED", notAnImage.code)
  }
}
