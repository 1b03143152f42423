/*
 * Exposes a fixed version name and code, plus the runtime package name, to JavaScript as constants
 * of the module AppInfo; the version values are literals here and are not read from the installed
 * package.
 */
package com.calrozo.update

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * 原生模块：把 Android 端的版本号 / 包名暴露给 JS。
 */
class AppInfoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppInfo"

    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "versionName" to "1.3.0",
            "versionCode" to 4,
            "packageName" to reactApplicationContext.packageName,
        )
    }
}
