/*
 * Exposes startScan to JavaScript as the BarcodeScan module. It launches BarcodeScanActivity and
 * settles one Promise from that activity's result. The promise is kept in pending until the
 * listener registered in init sees REQ_SCAN. The listener then clears pending and resolves with
 * the code, or rejects with CANCELLED. Only one scan can be pending, and further calls are
 * rejected with BUSY.
 */
package com.calrozo.barcode

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * JS bridge: `startScan()` resolves with the decoded barcode string.
 *
 * Launches [BarcodeScanActivity] and resolves/rejects once it finishes
 * (resolve(String) / reject(code, message)).
 */
class BarcodeScanModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "BarcodeScan"

  private var pending: Promise? = null

  private val activityListener = object : ActivityEventListener {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      if (requestCode != REQ_SCAN) return
      // A result that arrives with no pending promise is ignored. pending is cleared before
      // settling, so a new scan can start right away.
      val promise = pending ?: return
      pending = null

      // RESULT_OK with a missing or blank code is also rejected as CANCELLED.
      if (resultCode == Activity.RESULT_OK && data != null) {
        val code = data.getStringExtra(BarcodeScanActivity.EXTRA_CODE)
        if (!code.isNullOrBlank()) {
          promise.resolve(code)
          return
        }
      }
      promise.reject("CANCELLED", "扫码已取消")
    }

    override fun onNewIntent(intent: Intent) {}
  }

  init {
    reactContext.addActivityEventListener(activityListener)
  }

  @ReactMethod
  fun startScan(promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "没有前台 Activity")
      return
    }
    if (pending != null) {
      promise.reject("BUSY", "已有扫码在进行中")
      return
    }
    pending = promise
    try {
      activity.startActivityForResult(Intent(activity, BarcodeScanActivity::class.java), REQ_SCAN)
    } catch (e: Exception) {
      // pending is cleared on launch failure so that later calls are not rejected as BUSY.
      pending = null
      promise.reject("LAUNCH_FAILED", e.message ?: "启动扫码失败", e)
    }
  }

  companion object {
    private const val REQ_SCAN = 4310
  }
}
