/*
 * Bridges React Native JavaScript to Android classic Bluetooth for receipt printing. It lists
 * bonded devices and runs discovery through a temporary broadcast receiver that forwards each
 * found device and the end of the scan as JS events. It opens one RFCOMM socket at a time and
 * writes raw bytes or encoded text to it. The fields socket, output and connectedAddress are
 * shared between connect, disconnect, closeSocket, getConnectionState and the write methods;
 * connect must succeed before printBytes or printText can write. Connect, disconnect and each
 * write start a new thread per call, while discovery registration is undone by
 * stopDiscoveryInternal.
 */
package com.calrozo.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * 蓝牙热敏打印机原生模块（SPP RFCOMM，经典蓝牙 ESC/POS 场景）。
 *
 * - 暴露字节级 API：getBondedDevices / startDiscovery / stopDiscovery /
 *   connect / disconnect / getConnectionState / printBytes / isEnabled
 * - 事件：BluetoothPrinterStateChanged (connecting/connected/disconnected)、
 *   BluetoothPrinterDeviceFound（名称+地址+是否打印机）
 *
 * 本模块只负责把字节写入 SPP socket。
 */
class BluetoothPrinterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * The well-known Serial Port Profile UUID, parsed in connect to open the RFCOMM channel.
         */
        private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
        private const val EVENT_STATE_CHANGED = "BluetoothPrinterStateChanged"
        private const val EVENT_DEVICE_FOUND = "BluetoothPrinterDeviceFound"
        private const val EVENT_DISCOVERY_DONE = "BluetoothPrinterDiscoveryDone"

        // 名称包含这些关键词 → 视为热敏打印机
        private val PRINTER_KEYWORDS = arrayOf(
            "print", "pos-", "pos ", "receipt", "thermal", "xprinter", "gprinter",
            "goojprt", "zjiang", "epson", "bixolon", "rpx", "ptp", "mtp-",
            "打印", "小票", "热敏", "佳博", "芯烨", "票据"
        )
    }

    /**
     * Re-queried from the system service on each access and null when there is no Bluetooth
     * manager or adapter; callers copy it into a local to keep one stable reference.
     */
    private val adapter: BluetoothAdapter?
        get() = (reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Set together with output only after a successful connect and cleared together in
     * closeSocket.
     */
    private var socket: BluetoothSocket? = null
    /**
     * The write methods treat a non-null output as being connected.
     */
    private var output: OutputStream? = null
    private var connectedAddress: String? = null
    /**
     * Non-null only while a discovery receiver is registered; stopDiscoveryInternal uses it as its
     * guard.
     */
    private var receiver: BroadcastReceiver? = null

    override fun getName(): String = "BluetoothPrinter"

    private fun emit(event: String, data: Any?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, data)
    }

    /**
     * API 31 and later need the scan and connect runtime permissions, while older versions need
     * fine location for discovery.
     */
    private fun permissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun hasPermissions(): Boolean {
        // One missing grant makes this false, so getBondedDevices, startDiscovery and connect
        // reject with E_PERMISSION.
        return permissions().all {
            reactContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    @ReactMethod
    fun isSupported(promise: Promise) {
        promise.resolve(adapter != null)
    }

    @ReactMethod
    fun isEnabled(promise: Promise) {
        val a = adapter
        promise.resolve(a != null && a.isEnabled)
    }

    @ReactMethod
    fun hasBluetoothPermissions(promise: Promise) {
        promise.resolve(hasPermissions())
    }

    /** 已配对设备列表 */
    @ReactMethod
    fun getBondedDevices(promise: Promise) {
        if (!hasPermissions()) {
            promise.reject("E_PERMISSION", "缺少蓝牙权限")
            return
        }
        val a = adapter
        // Without an adapter this resolves an empty list rather than rejecting, unlike
        // startDiscovery and connect.
        if (a == null) {
            promise.resolve(Arguments.createArray())
            return
        }
        try {
            val arr = Arguments.createArray()
            for (d in a.bondedDevices) {
                arr.pushMap(toMap(d, "bonded"))
            }
            promise.resolve(arr)
        } catch (se: SecurityException) {
            promise.reject("E_PERMISSION", se.message)
        }
    }

    /** 开始系统发现，通过 BluetoothPrinterDeviceFound 事件推送，结束后 BluetoothPrinterDiscoveryDone */
    @ReactMethod
    fun startDiscovery(promise: Promise) {
        if (!hasPermissions()) {
            promise.reject("E_PERMISSION", "缺少蓝牙权限")
            return
        }
        val a = adapter
        if (a == null) {
            promise.reject("E_UNAVAILABLE", "设备不支持蓝牙")
            return
        }
        // 防止重复注册
        stopDiscoveryInternal()
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        val rx = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // API 33 and later take the typed getParcelableExtra, and older versions
                        // use the deprecated untyped form.
                        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }
                        // An intent without a device extra emits nothing.
                        device?.let { emit(EVENT_DEVICE_FOUND, toMap(it, "found")) }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        emit(EVENT_DISCOVERY_DONE, null)
                    }
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the receiver is registered as not exported, so only system
                // broadcasts reach it.
                reactContext.registerReceiver(rx, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                reactContext.registerReceiver(rx, filter)
            }
            // Stored only after registration succeeds, so stopDiscoveryInternal never unregisters
            // a receiver that was never registered.
            receiver = rx
            // Cancelling first restarts the scan if one is already running.
            a.cancelDiscovery()
            val started = a.startDiscovery()
            // Resolves with startDiscovery's boolean; on false the receiver stays registered until
            // stopDiscovery or invalidate.
            promise.resolve(started)
        } catch (e: Exception) {
            promise.reject("E_DISCOVERY", e.message)
        }
    }

    @ReactMethod
    fun stopDiscovery(promise: Promise) {
        stopDiscoveryInternal()
        promise.resolve(true)
    }

    override fun invalidate() {
        // Unregisters the discovery receiver when the bridge tears the module down.
        stopDiscoveryInternal()
        super.invalidate()
    }

    private fun stopDiscoveryInternal() {
        // With no receiver this returns before cancelDiscovery, so stopDiscovery only cancels
        // scans started through startDiscovery.
        val r = receiver ?: return
        // Errors such as an already-unregistered receiver are ignored so that the field is still
        // cleared.
        try { reactContext.unregisterReceiver(r) } catch (_: Exception) {}
        receiver = null
        try { adapter?.cancelDiscovery() } catch (_: Exception) {}
    }

    /**
     * 连接 SPP RFCOMM（阻塞，跑在后台线程）
     * @param address MAC 地址（例如 AA:BB:CC:DD:EE:FF）
     */
    @ReactMethod
    fun connect(address: String, promise: Promise) {
        if (!hasPermissions()) {
            promise.reject("E_PERMISSION", "缺少蓝牙权限")
            return
        }
        val a = adapter
        if (a == null) {
            promise.reject("E_UNAVAILABLE", "设备不支持蓝牙")
            return
        }
        // Sent synchronously, before the worker thread starts.
        emit(EVENT_STATE_CHANGED, "connecting")
        Thread {
            try {
                // Any previous connection is closed without a "disconnected" event, so JS sees
                // connecting followed by connected or disconnected.
                closeSocket()
                // Stops a scan from startDiscovery, but its receiver stays registered.
                a.cancelDiscovery()
                // A malformed address throws here and ends in the catch below as E_CONNECT.
                val device = a.getRemoteDevice(address)
                val s = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID))
                // This call blocks until the link is up or throws IOException, which is why
                // connect runs on its own thread. A socket that fails to connect is closed here.
                try { s.connect() } catch (e: IOException) { try { s.close() } catch (_: Exception) {}; throw e }
                // The fields are assigned only after connect returns, so a failed attempt leaves
                // them as cleared by closeSocket.
                socket = s
                output = s.outputStream
                connectedAddress = address
                emit(EVENT_STATE_CHANGED, "connected")
                promise.resolve(true)
            } catch (e: Exception) {
                // Any failure, including a bad address or refused link, emits disconnected and
                // rejects with the message or a fallback text.
                emit(EVENT_STATE_CHANGED, "disconnected")
                promise.reject("E_CONNECT", e.message ?: "连接失败", e)
            }
        }.start()
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        Thread {
            closeSocket()
            emit(EVENT_STATE_CHANGED, "disconnected")
            // Always resolves true, even when nothing was connected.
            promise.resolve(true)
        }.start()
    }

    private fun closeSocket() {
        // Output is closed before the socket, and each close ignores its own error so all three
        // fields are always reset.
        try { output?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        output = null
        socket = null
        connectedAddress = null
    }

    @ReactMethod
    fun getConnectionState(promise: Promise) {
        val s = socket
        // A null socket, or one whose isConnected is false, reports "disconnected".
        promise.resolve(if (s != null && s.isConnected) "connected" else "disconnected")
    }

    /**
     * 写入 ESC/POS 字节流
     * @param bytes number[]（每个元素取低 8 位）
     */
    @ReactMethod
    fun printBytes(bytes: ReadableArray, promise: Promise) {
        Thread {
            try {
                // Without a connection this throws, and the catch turns it into an E_WRITE
                // rejection.
                val out = output ?: throw IOException("尚未连接打印机")
                val buf = ByteArray(bytes.size())
                for (i in 0 until bytes.size()) {
                    // Only the low byte is kept: 300 becomes 44 and -1 becomes 255, stored as byte
                    // -1.
                    buf[i] = (bytes.getInt(i) and 0xFF).toByte()
                }
                // The whole buffer goes out in one write followed by a flush; an empty array
                // writes nothing and resolves true.
                out.write(buf)
                out.flush()
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("E_WRITE", e.message ?: "写入失败", e)
            }
        }.start()
    }

    /** 便捷：直接把字符串用指定字符集编码写出（字符集无效时用 UTF-8） */
    @ReactMethod
    fun printText(text: String, charsetName: String, promise: Promise) {
        Thread {
            try {
                val out = output ?: throw IOException("尚未连接打印机")
                // An unknown or unsupported name falls back to UTF-8 instead of failing, so text
                // in a mistyped charset is still printed but as UTF-8.
                val cs = try { java.nio.charset.Charset.forName(charsetName) } catch (_: Exception) { Charsets.UTF_8 }
                val data = text.toByteArray(cs)
                out.write(data)
                out.flush()
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("E_WRITE", e.message ?: "写入失败", e)
            }
        }.start()
    }

    // 事件订阅占位
    @ReactMethod
    fun addListener(eventName: String) {}

    /**
     * Does nothing; events are emitted whether or not JS has registered listeners.
     */
    @ReactMethod
    fun removeListeners(count: Int) {}

    /** 结构化设备信息：含是否疑似打印机 */
    private fun toMap(device: BluetoothDevice, source: String): WritableMap {
        // A null name or a SecurityException yields an empty name, which matches no keyword.
        val name = try { device.name ?: "" } catch (_: SecurityException) { "" }
        // A missing class or a SecurityException gives null here, and it is sent as -1.
        val majorClass = try { device.bluetoothClass?.majorDeviceClass } catch (_: SecurityException) { null }
        val bondState = device.bondState
        val lname = name.lowercase()
        val isPrinterByName = PRINTER_KEYWORDS.any { lname.contains(it) }
        // 0x0600 = Major device class Imaging（含打印机）
        val isPrinterByClass = majorClass == 0x0600
        return Arguments.createMap().apply {
            putString("name", name)
            putString("address", device.address)
            putString("source", source)
            putBoolean("bonded", bondState == BluetoothDevice.BOND_BONDED)
            putBoolean("isPrinter", isPrinterByName || isPrinterByClass)
            // The name match takes priority, so a device matching both by name and by class
            // reports "name".
            putString("match", if (isPrinterByName) "name" else if (isPrinterByClass) "class" else "none")
            putInt("majorClass", majorClass ?: -1)
        }
    }
}
