/*
 * Downloads an APK from a caller-supplied URL into an updates folder under the cache directory,
 * then hands it to the system package installer through a FileProvider content URI. Each call does
 * its work on a new background thread. The promise resolves true once the installer activity has
 * been started, not when installation finishes. Any exception along the way rejects it with code
 * update_failed.
 */
package com.calrozo.update

import android.content.Intent
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 原生模块：下载指定 URL 的 APK 到应用私有缓存目录，并通过 FileProvider
 * 拉起系统安装器（ACTION_VIEW + application/vnd.android.package-archive）。
 */
class AppUpdaterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppUpdater"

    @ReactMethod
    fun downloadAndInstall(url: String, promise: Promise) {
        // Blocking OkHttp execute and file I/O run on a fresh thread, so the bridge call returns
        // at once; the promise is settled from that thread.
        Thread {
            try {
                val ctx = reactApplicationContext
                val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
                // The millisecond timestamp gives each download its own file name.
                val apk = File(dir, "longsheng-${System.currentTimeMillis()}.apk")

                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .build()

                val req = Request.Builder().url(url).build()
                // use closes the response even when the status check throws; a non-2xx status
                // becomes an IOException that the catch below turns into a rejection.
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IOException("下载失败（HTTP ${resp.code}）")
                    }
                    val body = resp.body ?: throw IOException("下载内容为空")
                    body.byteStream().use { input ->
                        FileOutputStream(apk).use { output -> input.copyTo(output) }
                    }
                }

                if (apk.length() <= 0L) throw IOException("安装包下载不完整，请重试")

                // The authority must match a FileProvider declared for this package whose paths
                // cover the cache folder, otherwise getUriForFile throws and the promise is
                // rejected.
                val authority = "${ctx.packageName}.fileprovider"
                val uri = FileProvider.getUriForFile(ctx, authority, apk)

                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI; NEW_TASK is needed
                    // because the activity is started from an application context rather than an
                    // Activity.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(install)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("update_failed", e.message ?: "更新失败", e)
            }
        }.start()
    }
}
