/*
 * Bridges JavaScript to a capture activity for camera or gallery images, and compares a base64
 * image against bundled drawables by difference hash. takePhoto and pickImage park their promise
 * in a single static slot and launch VisionCaptureActivity. That activity later calls
 * deliverResult, which clears the slot and then settles the promise, so only one capture can be
 * outstanding at a time. matchPhoto does not use the slot: it hashes the user image and each named
 * drawable and returns the keys ordered by similarity score.
 */
package com.calrozo.vision

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * 原生模块：拍照 / 相册 + dHash 近似识别。
 *
 * 相机模式：启动 TakePicture -> 系统相机写入临时文件 -> 按比例缩小后 JPEG base64
 *          -> 直接 resolve。
 * 相册模式：启动 GetContent -> 读入 Bitmap -> 同样压缩后 resolve。
 */
class ProductVisionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ProductVision"

    @ReactMethod
    fun isAvailable(promise: Promise) {
        promise.resolve(true)
    }

    @ReactMethod
    fun takePhoto(promise: Promise) {
        startCapture(VisionCaptureActivity.MODE_CAMERA, promise)
    }

    @ReactMethod
    fun pickImage(promise: Promise) {
        startCapture(VisionCaptureActivity.MODE_GALLERY, promise)
    }

    /**
     * Rejects with BUSY while an earlier promise is still parked. The promise is stored before
     * startActivity so a result arriving at any later time finds it, and it is cleared again if
     * the launch throws.
     */
    private fun startCapture(mode: String, promise: Promise) {
        if (pending != null) {
            promise.reject("BUSY", "Another capture is in progress")
            return
        }
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No foreground activity")
            return
        }

        pending = promise
        try {
            val intent = Intent(activity, VisionCaptureActivity::class.java)
            intent.putExtra(VisionCaptureActivity.EXTRA_MODE, mode)
            Log.w("QylVision", "startCapture mode=" + mode)
            activity.startActivity(intent)
        } catch (e: Exception) {
            pending = null
            Log.e("QylVision", "startCapture failed: " + e.message)
            promise.reject("LAUNCH_FAILED", e.message ?: "launch failed", e)
        }
    }

    @ReactMethod
    fun matchPhoto(uri: String, keys: ReadableArray, promise: Promise) {
        try {
            // Accepts either a full data URI or bare base64: everything after the first "base64,"
            // is decoded, so "data:image/jpeg;base64,XYZ" yields "XYZ".
            val base64 = if (uri.contains("base64,")) uri.substringAfter("base64,") else uri
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val userBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IllegalArgumentException("Cannot decode image")

            val userHash = dHash(userBitmap)
            val results = mutableListOf<Pair<String, Double>>()

            for (i in 0 until keys.size()) {
                val key = keys.getString(i) ?: continue
                // Each key maps to a drawable named src_assets_products_<key>. Null keys and keys
                // with no such resource (getIdentifier returns 0) are left out of the result
                // rather than scored zero.
                val resId = reactContext.resources.getIdentifier(
                    "src_assets_products_$key",
                    "drawable",
                    reactContext.packageName
                )
                if (resId == 0) continue

                val bmp = BitmapFactory.decodeResource(reactContext.resources, resId)
                if (bmp != null) {
                    val hash = dHash(bmp)
                    // 汉明距离换算成 0..1 的相似度
                    val sim = 1.0 - java.lang.Long.bitCount(hash xor userHash) / HASH_BITS
                    results.add(key to sim)
                    bmp.recycle()
                }
            }

            // The highest score comes first; the sort is stable, so ties keep the order of the
            // input keys.
            if (results.size > 1) results.sortByDescending { it.second }

            val resArray = Arguments.createArray()
            for ((k, s) in results) {
                val m = Arguments.createMap()
                m.putString("key", k)
                m.putDouble("score", s)
                resArray.pushMap(m)
            }

            userBitmap.recycle()
            promise.resolve(resArray)
        } catch (e: Exception) {
            promise.reject("MATCH_FAILED", e.message ?: "match failed", e)
        }
    }

    /**
     * Shrinks the image to 9×8 so each of the 8 rows yields 8 comparisons between horizontally
     * adjacent gray values. A bit is 1 when the left pixel is brighter. Bits are shifted in row by
     * row, so the top-left comparison ends up as the most significant of the 64 bits.
     */
    private fun dHash(bitmap: Bitmap): Long {
        val scaled = Bitmap.createScaledBitmap(bitmap, 9, 8, true)
        val pixels = IntArray(9 * 8)
        scaled.getPixels(pixels, 0, 9, 0, 0, 9, 8)
        var hash = 0L
        for (y in 0 until 8) {
            for (x in 0 until 8) {
                // Rows are 9 pixels wide and x stops at 7, so idx + 1 always stays within the same
                // row.
                val idx = y * 9 + x
                val left = grayscale(pixels[idx])
                val right = grayscale(pixels[idx + 1])
                hash = (hash shl 1) or (if (left > right) 1L else 0L)
            }
        }
        scaled.recycle()
        return hash
    }

    /**
     * Integer weighted luma with weights in thousandths; alpha is dropped. For white, (255·299 +
     * 255·587 + 255·114) / 1000 = 255.
     */
    private fun grayscale(pixel: Int): Int {
        val r = (pixel shr 16) and 0xFF
        val g = (pixel shr 8) and 0xFF
        val b = pixel and 0xFF
        return (r * 299 + g * 587 + b * 114) / 1000
    }

    companion object {
        private const val HASH_BITS = 64.0

        /**
         * Static and volatile, so the activity, which holds no module reference, can hand over its
         * result from its own thread through deliverResult.
         */
        @Volatile private var pending: Promise? = null

        /**
         * Returns quietly when nothing is parked, so a second report from the same capture has no
         * effect. A null or empty data URI, including the empty string from a failed compression,
         * rejects with CANCELLED.
         */
        @JvmStatic
        fun deliverResult(dataUri: String?) {
            val promise = pending ?: return
            pending = null
            if (!dataUri.isNullOrEmpty()) {
                val map = Arguments.createMap()
                map.putString("uri", dataUri)
                promise.resolve(map)
            } else {
                promise.reject("CANCELLED", "No photo or cancelled")
            }
        }
    }
}
