/*
 * A short-lived relay between the bridge module and the system camera or content picker. onCreate
 * reads the requested mode and launches the matching activity-result contract. Each result
 * callback decodes a Bitmap and passes it to deliver, which downscales it, JPEG-encodes it into a
 * data URI, hands that to ProductVisionModule.deliverResult and finishes the activity. The
 * delivered flag lets deliver, back press and onDestroy report at most once, and the camera file
 * path survives recreation through the saved-instance bundle.
 */
package com.calrozo.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

/**
 * 中继 Activity：起系统相机或相册，结果回来后按比例缩小并 JPEG 编码，
 * 通过 ProductVisionModule 回传。
 */
class VisionCaptureActivity : ComponentActivity() {

    /**
     * The file the camera writes into. The TakePicture result carries only a success flag, so the
     * path must be kept here and saved across recreation.
     */
    private var cameraFile: File? = null
    /**
     * Per instance only, so a recreated activity starts again at false.
     */
    private var delivered = false

    /**
     * Launchers are registered as field initialisers, before onCreate runs, which the
     * activity-result API requires.
     */
    private val takePicture: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            Log.w("QylVision", "TakePicture result=" + ok)
            var bitmap: Bitmap? = null
            if (ok) {
                val file = cameraFile
                // Besides the success flag, the file must exist and be non-empty; otherwise
                // deliver gets null and the promise is rejected as cancelled.
                if (file != null && file.exists() && file.length() > 0) {
                    try {
                        bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    } catch (e: Exception) {
                        Log.e("QylVision", "decode camera file failed: " + e.message)
                        bitmap = null
                    }
                }
                deliver(bitmap)
            } else {
                deliver(null)
            }
        }

    private val getContent: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            Log.w("QylVision", "GetContent uri=" + (uri != null))
            if (uri != null) {
                var bitmap: Bitmap? = null
                try {
                    // If openInputStream yields null, bitmap stays null and the capture is
                    // reported as cancelled.
                    contentResolver.openInputStream(uri)?.use { input ->
                        bitmap = BitmapFactory.decodeStream(input)
                    }
                } catch (e: Exception) {
                    Log.e("QylVision", "decode gallery uri failed: " + e.message, e)
                    bitmap = null
                }
                Log.w("QylVision", "gallery decoded=" + (bitmap != null) + " " + (bitmap?.width) + "x" + (bitmap?.height))
                deliver(bitmap)
            } else {
                deliver(null)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重建后（旋转/后台回收）不再重复启动，结果会送回这个新实例。
        if (savedInstanceState != null) {
            cameraFile = savedInstanceState.getString(KEY_CAMERA_FILE)?.let { File(it) }
            return
        }

        // A missing or unknown mode falls to else and reports null at once.
        when (intent.getStringExtra(EXTRA_MODE)) {
            MODE_CAMERA -> try {
                // The file lives in cacheDir, so the FileProvider must cover that path; if
                // getUriForFile throws, the catch reports null.
                val file = File(cacheDir, "vision_capture_${System.currentTimeMillis()}.jpg")
                cameraFile = file
                val uri = FileProvider.getUriForFile(
                    this, "$packageName.fileprovider", file
                )
                takePicture.launch(uri)
            } catch (e: Exception) {
                Log.e("QylVision", "launch camera failed: " + e.message)
                Toast.makeText(this, "无法启动相机：${e.message}", Toast.LENGTH_SHORT).show()
                deliver(null)
            }
            MODE_GALLERY -> try {
                getContent.launch("image/*")
            } catch (e: Exception) {
                Log.e("QylVision", "launch gallery failed: " + e.message)
                Toast.makeText(this, "无法打开相册：${e.message}", Toast.LENGTH_SHORT).show()
                deliver(null)
            }
            else -> deliver(null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraFile?.let { outState.putString(KEY_CAMERA_FILE, it.absolutePath) }
    }

    /**
     * Reports null before the default handling finishes the activity.
     */
    override fun onBackPressed() {
        deliver(null)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // 任何原因提前销毁（用户拍完切走/后台回收等），都保证中继不会永远挂住；配置变更重建的除外。
        if (!delivered && !isChangingConfigurations) {
            delivered = true
            Log.w("QylVision", "activity destroyed before result -> deliver null")
            ProductVisionModule.deliverResult(null)
        }
        super.onDestroy()
    }

    /**
     * The first caller wins. finish then leads to onDestroy, which finds delivered already true
     * and does nothing more.
     */
    private fun deliver(bitmap: Bitmap?) {
        if (delivered) return
        delivered = true
        val dataUri = if (bitmap != null) toDataUri(bitmap) else null
        Log.w("QylVision", "deliver dataUriLen=" + (dataUri?.length ?: 0))
        ProductVisionModule.deliverResult(dataUri)
        finish()
    }

    private fun toDataUri(bitmap: Bitmap): String {
        try {
            val w = bitmap.width
            val h = bitmap.height
            // The scale is capped at 1, so small images keep their size. For example, 4000×3000
            // gives 640/4000 = 0.16 and a 640×480 target. coerceAtLeast(1) keeps the divisor
            // nonzero for a zero-sized bitmap.
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(w, h).coerceAtLeast(1))
            val targetW = (w * scale).roundToInt().coerceAtLeast(1)
            val targetH = (h * scale).roundToInt().coerceAtLeast(1)

            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
            } else bitmap

            // 从 82 起逐级降，直到塞进 TARGET_BYTES
            var out = ByteArray(0)
            // If even quality 50 exceeds TARGET_BYTES, the quality-50 bytes are used anyway, so
            // size alone never causes a failure.
            for (q in QUALITY_STEPS) {
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.JPEG, q, baos)
                out = baos.toByteArray()
                if (out.size <= TARGET_BYTES) break
            }
            // The identity check stops the same bitmap from being recycled twice when no scaling
            // happened. The input bitmap is always recycled here, so callers must not use it
            // afterwards.
            if (scaled !== bitmap) scaled.recycle()
            if (!bitmap.isRecycled) bitmap.recycle()

            // NO_WRAP keeps the base64 on one line, so the data URI contains no newlines.
            return "data:image/jpeg;base64," + Base64.encodeToString(out, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("QylVision", "compress failed: " + e.message)
            return ""
        }
    }

    companion object {
        const val EXTRA_MODE = "vision_mode"
        const val MODE_CAMERA = "camera"
        const val MODE_GALLERY = "gallery"
        private const val KEY_CAMERA_FILE = "camera_file"

        // 质量从高到低依次尝试，超 TARGET_BYTES 就继续降一档
        private val QUALITY_STEPS = intArrayOf(82, 70, 58, 50)
        // 目标最大字节数（约 72 KB），base64 后约 96 KB 字符串
        private const val TARGET_BYTES = 72 * 1024
        // 长边上限，先压到 640 再编码
        private const val MAX_SIDE = 640
    }
}
