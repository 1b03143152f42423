/*
 * Shows a full-screen camera preview and returns the first barcode that ML Kit decodes from it as
 * this activity's result. The camera opens only after camera permission is granted, through
 * surfaceCreated or through onResume when the surface outlived a pause. openCamera then picks the
 * back camera, a preview size and an orientation, and sends every preview frame to analyzeFrame.
 * analyzeFrame gives the scanner at most one frame at a time through busy, and the first non-empty
 * value goes to onDetected. onDetected sets finished, returns the code under EXTRA_CODE with
 * RESULT_OK and closes the screen. releaseCamera runs on pause, on surface destruction and on
 * destroy, and it nulls camera so repeated calls do nothing.
 */
package com.calrozo.barcode

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Phone-camera barcode scanner.
 *
 * Uses the platform [Camera] (API 1) to stream NV21 preview frames, and ML Kit Barcode
 * Scanning to decode them. A transparent overlay draws the dimmed surround + focus frame.
 */
@Suppress("DEPRECATION")
class BarcodeScanActivity : Activity(), SurfaceHolder.Callback {

  private lateinit var surfaceView: SurfaceView
  private var camera: Camera? = null
  /**
   * The defaults 0 and 90 stay in use if no back-facing camera is found during the scan in
   * openCamera.
   */
  private var cameraId = 0
  /**
   * This holds the sensor orientation of the chosen camera. It feeds both the display-orientation
   * math and the rotation passed to ML Kit for each frame.
   */
  private var rotationDegrees = 90
  /**
   * A value of 0 means no preview size has been applied yet, and analyzeFrame drops every frame
   * while it stays 0.
   */
  private var previewWidth = 0
  private var previewHeight = 0
  private var torchOn = false
  /**
   * This is set once a code has been accepted, so later frames and late scanner results are
   * ignored.
   */
  private var finished = false

  private val scanner: BarcodeScanner = BarcodeScanning.getClient()
  // Backpressure guard: only one frame is analysed at a time.
  private val busy = AtomicBoolean(false)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    buildUi()

    // The camera opens from surfaceCreated, so the surface callback is attached only once
    // permission is granted.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      == PackageManager.PERMISSION_GRANTED
    ) {
      // The callback is attached here only when permission already exists. Otherwise it is
      // attached in onRequestPermissionsResult.
      surfaceView.holder.addCallback(this)
    } else {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == REQ_CAMERA) {
      // An empty grantResults, as from an interrupted request, counts as a denial. The activity
      // then finishes without setResult, so the caller receives RESULT_CANCELED.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        surfaceView.holder.addCallback(this)
      } else {
        Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show()
        finish()
      }
    }
  }

  // ---- Layout --------------------------------------------------------------

  private fun buildUi() {
    // Children are added back to front: preview, dimming overlay, caption, then bottom bar, so
    // each later view draws over the earlier ones.
    val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }

    surfaceView = SurfaceView(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
      )
    }
    root.addView(surfaceView)

    root.addView(
      ScanOverlay(this),
      FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )

    // Top caption
    root.addView(TextView(this).apply {
      text = "将商品条码放入框内"
      textSize = 17f
      setTextColor(Color.WHITE)
      gravity = Gravity.CENTER
      setShadowLayer(4f, 0f, 0f, Color.BLACK)
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(64) }
    })

    // Bottom bar: hint + torch + cancel
    val bottomBar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(24), dp(12), dp(24), dp(12))
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply { gravity = Gravity.BOTTOM }
    }
    bottomBar.addView(TextView(this).apply {
      text = "自动识别 · 支持条形码与二维码"
      textSize = 13f
      setTextColor(Color.parseColor("#C8D2E4"))
      // Weight 1 with width 0 lets the hint take all leftover width, which pushes the torch and
      // cancel labels to the right edge.
      layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    })
    bottomBar.addView(TextView(this).apply {
      text = "💡 闪光灯"
      textSize = 14f
      setTextColor(Color.WHITE)
      setPadding(dp(12), dp(8), dp(12), dp(8))
      setOnClickListener { toggleTorch() }
    })
    bottomBar.addView(TextView(this).apply {
      text = "取消"
      textSize = 14f
      setTextColor(Color.WHITE)
      setPadding(dp(16), dp(8), dp(8), dp(8))
      // Finishing with no result gives the caller RESULT_CANCELED.
      setOnClickListener { finish() }
    })
    root.addView(bottomBar)

    setContentView(root)
  }

  // ---- Camera --------------------------------------------------------------

  private fun openCamera() {
    try {
      val info = Camera.CameraInfo()
      // The loop takes the first back-facing camera it finds and keeps its sensor orientation.
      for (i in 0 until Camera.getNumberOfCameras()) {
        Camera.getCameraInfo(i, info)
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          cameraId = i
          rotationDegrees = info.orientation
          break
        }
      }

      // A failure to open the camera throws, and the catch below shows a toast and closes the
      // screen.
      camera = Camera.open(cameraId)
      val cam = camera ?: return

      val params = cam.parameters
      // Pick a preview size between 480 and 1280 so frames stay cheap to analyse.
      val size = params.supportedPreviewSizes
        ?.filter { it.width in 480..1280 && it.height in 480..1280 }
        ?.maxByOrNull { it.width * it.height }
        ?: params.supportedPreviewSizes?.firstOrNull()
      // Both sides must fall in 480..1280, and the largest area wins. For example, from 1920x1080,
      // 1280x720 and 640x480, the 1920 width is excluded and 1280x720 (921600 px) beats 640x480.
      // If no size fits, the first supported size is used. If there is no size list at all,
      // previewWidth stays 0.
      if (size != null) {
        previewWidth = size.width
        previewHeight = size.height
        params.setPreviewSize(size.width, size.height)
      }
      params.previewFormat = ImageFormat.NV21
      cam.parameters = params

      // Correct on-screen preview orientation for the current display rotation.
      val degrees = when (windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
      }
      // Adding 360 keeps the result non-negative. With a sensor at 90: ROTATION_0 gives 90,
      // ROTATION_90 gives 0, and ROTATION_270 gives (90-270+360)%360 = 180.
      val displayOrientation = (rotationDegrees - degrees + 360) % 360
      cam.setDisplayOrientation(displayOrientation)

      cam.setPreviewDisplay(surfaceView.holder)
      // The callback receives each preview frame as NV21 bytes, matching the format set above.
      cam.setPreviewCallback { data, _ -> analyzeFrame(data) }
      cam.startPreview()
    } catch (e: Exception) {
      Log.e(TAG, "openCamera failed", e)
      Toast.makeText(this, "无法打开相机：${e.message}", Toast.LENGTH_SHORT).show()
      finish()
    }
  }

  private fun analyzeFrame(data: ByteArray) {
    // A frame is dropped if a code was already taken, if no preview size is known, or if another
    // frame is still being decoded. compareAndSet claims busy only when it is free.
    if (finished || previewWidth == 0 || !busy.compareAndSet(false, true)) return
    try {
      // The rotation passed here is the raw sensor orientation. Display rotation is not applied.
      val image = InputImage.fromByteArray(
        data, previewWidth, previewHeight, rotationDegrees, ImageFormat.NV21
      )
      scanner.process(image)
        .addOnSuccessListener { codes ->
          val raw = codes.firstNotNullOfOrNull { it.rawValue }?.trim()
          if (!raw.isNullOrEmpty()) onDetected(raw)
        }
        .addOnFailureListener { e -> Log.w(TAG, "detect failed", e) }
        .addOnCompleteListener { busy.set(false) }
    } catch (e: Exception) {
      // This clears busy when building the image or starting the task throws before any listener
      // exists.
      busy.set(false)
    }
  }

  private fun onDetected(code: String) {
    // This check-then-set lets only the first detection set a result, even if several scanner
    // results arrive.
    if (finished) return
    finished = true
    val data = Intent().putExtra(EXTRA_CODE, code)
    setResult(RESULT_OK, data)
    finish()
  }

  private fun toggleTorch() {
    val cam = camera ?: return
    try {
      val p = cam.parameters
      // torchOn flips only when the camera reports torch support. Otherwise the user is told the
      // flash is unavailable.
      if (p.supportedFlashModes?.contains(Camera.Parameters.FLASH_MODE_TORCH) == true) {
        torchOn = !torchOn
        p.flashMode = if (torchOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        cam.parameters = p
        Toast.makeText(this, if (torchOn) "闪光灯已开" else "闪光灯已关", Toast.LENGTH_SHORT).show()
      } else {
        Toast.makeText(this, "本机不支持闪光灯", Toast.LENGTH_SHORT).show()
      }
    } catch (e: Exception) {
      Log.w(TAG, "toggleTorch", e)
    }
  }

  /**
   * Converts dp to pixels, rounding down. For example, at density 2.75, dp(24) = 66.
   */
  private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

  // ---- SurfaceHolder.Callback ---------------------------------------------

  override fun surfaceCreated(holder: SurfaceHolder) = openCamera()
  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
  override fun surfaceDestroyed(holder: SurfaceHolder) = releaseCamera()

  /**
   * Removing the preview callback before stopPreview stops frames from reaching analyzeFrame. The
   * finally block nulls camera even when release throws, so later calls do nothing and onResume
   * can reopen.
   */
  private fun releaseCamera() {
    try {
      camera?.apply {
        setPreviewCallback(null)
        stopPreview()
        release()
      }
    } catch (e: Exception) {
      Log.w(TAG, "releaseCamera", e)
    } finally {
      camera = null
    }
  }

  override fun onPause() {
    releaseCamera()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    // A pause that keeps the surface, such as the permission dialog, gives no new surfaceCreated,
    // so the camera opens here.
    if (camera == null && surfaceView.holder.surface?.isValid == true
      && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    ) {
      openCamera()
    }
  }

  override fun onDestroy() {
    releaseCamera()
    // The scanner is closed only here, because onPause must leave it usable for the next resume.
    try { scanner.close() } catch (e: Exception) { Log.w(TAG, "close scanner", e) }
    super.onDestroy()
  }

  /** Dimmed surround with a transparent focus frame + corner ticks. */
  private class ScanOverlay(context: Activity) : View(context) {
    private val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#99000000") }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.parseColor("#4ADE80")
      strokeWidth = 6f
      style = Paint.Style.STROKE
    }
    private val frame = Rect()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
      super.onSizeChanged(w, h, oldw, oldh)
      // The focus square takes 68% of the shorter side, is centred horizontally and sits 6% of the
      // height above centre. For example, at 1080x2340: side 734, left 173, top 803-140 = 663.
      val side = (minOf(w, h) * 0.68f).toInt()
      val left = (w - side) / 2
      val top = (h - side) / 2 - (h * 0.06f).toInt()
      frame.set(left, top, left + side, top + side)
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      val r = frame
      // Four dimmed bands around the focus window.
      canvas.drawRect(0f, 0f, width.toFloat(), r.top.toFloat(), scrim)
      canvas.drawRect(0f, r.bottom.toFloat(), width.toFloat(), height.toFloat(), scrim)
      canvas.drawRect(0f, r.top.toFloat(), r.left.toFloat(), r.bottom.toFloat(), scrim)
      canvas.drawRect(r.right.toFloat(), r.top.toFloat(), width.toFloat(), r.bottom.toFloat(), scrim)

      val len = 44f
      val l = r.left.toFloat(); val t0 = r.top.toFloat()
      val rt = r.right.toFloat(); val b = r.bottom.toFloat()
      // Corner ticks
      canvas.drawLine(l, t0, l + len, t0, corner); canvas.drawLine(l, t0, l, t0 + len, corner)
      canvas.drawLine(rt, t0, rt - len, t0, corner); canvas.drawLine(rt, t0, rt, t0 + len, corner)
      canvas.drawLine(l, b, l + len, b, corner); canvas.drawLine(l, b, l, b - len, corner)
      canvas.drawLine(rt, b, rt - len, b, corner); canvas.drawLine(rt, b, rt, b - len, corner)
    }
  }

  companion object {
    /**
     * BarcodeScanModule reads the result under this key.
     */
    const val EXTRA_CODE = "barcode"
    /**
     * onRequestPermissionsResult matches on this request code.
     */
    private const val REQ_CAMERA = 4301
    private const val TAG = "BarcodeScan"
  }
}
