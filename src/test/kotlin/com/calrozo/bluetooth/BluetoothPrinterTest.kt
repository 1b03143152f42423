/*
 * Runs BluetoothPrinterModule against Robolectric's Bluetooth shadows. Permissions are granted or
 * withheld through the app's shadow, and the adapter's shadow sets the enabled state and bonded
 * devices. The shadow SPP socket's output sink shows the bytes the module writes. Every call goes
 * through a fresh RecordingPromise that is awaited, and emitted events land in the context's list
 * as name and data pairs.
 */
package com.calrozo.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import com.calrozo.RecordingPromise
import com.calrozo.RecordingReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = RecordingReactContext(app)
  private val module = context.module<BluetoothPrinterModule>()
  private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  private fun call(method: (RecordingPromise) -> Unit) = RecordingPromise().also(method).await()

  private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

  private fun device(address: String, name: String?, majorClass: Int): BluetoothDevice =
      adapter.getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
        // BluetoothClass is read back from a parcel holding the int, so the data position is
        // rewound to 0 after writing it.
        val parcel = Parcel.obtain().apply { writeInt(majorClass); setDataPosition(0) }
        shadowOf(it).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
      }

  /** What the module has written to the connected SPP socket since the last look. */
  private fun written(): ByteArray {
    // Reading drains the sink, so each call returns only the bytes written since the previous one.
    val sink = shadowOf(ReflectionHelpers.getField<BluetoothSocket>(module, "socket")).outputStreamSink
    return ByteArray(sink.available()).also { sink.read(it) }
  }

  @Test
  fun connectsAndPrintsBytesToTheSppSocket() {
    grant()
    shadowOf(adapter).setEnabled(true)

    assertEquals(true, call { module.connect("00:11:22:33:44:55", it) }.value)
    // The state events come in order, connecting before connected, and nothing else is emitted.
    assertEquals(listOf("connecting", "connected"), context.events.map { it.second })
    assertEquals("connected", call { module.getConnectionState(it) }.value)
    // Each number keeps its low byte: 27 is 0x1B, 64 is 0x40, 200 is 0xC8, 256 wraps to 0x00 and
    // -1 is 0xFF.
    assertEquals(true, call { module.printBytes(JavaOnlyArray.of(27, 64, 200, 256, -1), it) }.value)
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0xC8.toByte(), 0x00, 0xFF.toByte()), written())
  }

  @Test
  fun printTextEncodesInTheNamedCharsetOrUtf8AndNothingIsWrittenAfterDisconnect() {
    grant()
    call { module.connect("00:11:22:33:44:55", it) }

    call { module.printText("品名 x1\n", "GBK", it) }
    // GBK gives 8 bytes here, 2 per Chinese character, where UTF-8 gives 10 with 3 each, so the
    // two checks tell the charsets apart.
    assertArrayEquals("品名 x1\n".toByteArray(charset("GBK")), written())
    call { module.printText("品名 x1\n", "no-such-charset", it) }
    assertArrayEquals("品名 x1\n".toByteArray(Charsets.UTF_8), written())

    call { module.disconnect(it) }
    assertEquals("BluetoothPrinterStateChanged" to "disconnected", context.events.last())
    assertEquals("disconnected", call { module.getConnectionState(it) }.value)
    // With the socket gone, a write rejects E_WRITE.
    assertEquals("E_WRITE", call { module.printBytes(JavaOnlyArray.of(27), it) }.code)
  }

  @Test
  fun answersFromTheAdapterAndRejectsWithoutPermissions() {
    assertEquals(true, call { module.isSupported(it) }.value)
    // The shadow adapter starts disabled.
    assertEquals(false, call { module.isEnabled(it) }.value)
    shadowOf(adapter).setEnabled(true)
    assertEquals(true, call { module.isEnabled(it) }.value)

    assertEquals(false, call { module.hasBluetoothPermissions(it) }.value)
    assertEquals("E_PERMISSION", call { module.getBondedDevices(it) }.code)
    assertEquals("E_PERMISSION", call { module.startDiscovery(it) }.code)
    assertEquals("E_PERMISSION", call { module.connect("00:11:22:33:44:55", it) }.code)
    // A refused connect emits no state event, not even connecting.
    assertEquals(emptyList<Any>(), context.events)
    grant()
    assertEquals(true, call { module.hasBluetoothPermissions(it) }.value)
  }

  @Test
  fun bondedDevicesAreTakenForPrintersByNameOrElseByImagingClass() {
    grant()
    shadowOf(adapter).setBondedDevices(setOf(
        device("00:00:00:00:00:01", "XPrinter-58", 0x0100),
        device("00:00:00:00:00:02", "Headset", 0x0404),
        device("00:00:00:00:00:03", null, 0x0600)))

    val bonded = call { module.getBondedDevices(it) }.value as JavaOnlyArray
    val devices = (0 until bonded.size()).map { bonded.getMap(it)!!.toHashMap() }.associateBy { it["address"] }

    // JavaOnlyMap gives numbers back as doubles, hence 256.0 for class 0x0100.
    assertEquals(
        mapOf("name" to "XPrinter-58", "address" to "00:00:00:00:00:01", "source" to "bonded", "bonded" to true,
            "isPrinter" to true, "match" to "name", "majorClass" to 256.0),
        devices["00:00:00:00:00:01"])
    // A named headset is no printer: neither its name nor its class matches, so match is none.
    assertEquals(listOf(false, "none"), devices["00:00:00:00:00:02"]!!.let { listOf(it["isPrinter"], it["match"]) })
    // A nameless device is listed with an empty name and is taken for a printer by its imaging
    // class, 0x0600.
    assertEquals(listOf("", true, "class"), devices["00:00:00:00:00:03"]!!.let { listOf(it["name"], it["isPrinter"], it["match"]) })
  }

  @Test
  fun discoveryEmitsFoundDevicesAndItsEndUntilStopped() {
    grant()
    val found = Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:01", "POS-80", 0x0600))

    assertEquals(true, call { module.startDiscovery(it) }.value)
    // Both broadcasts arrive while discovery runs, so each gives an event once the main looper is
    // idled.
    app.sendBroadcast(found)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    shadowOf(Looper.getMainLooper()).idle()
    call { module.stopDiscovery(it) }
    // After stopDiscovery the same found broadcast gives nothing, so the receiver is gone.
    app.sendBroadcast(found)
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(listOf("BluetoothPrinterDeviceFound", "BluetoothPrinterDiscoveryDone"), context.events.map { it.first })
    val device = context.events.first().second as JavaOnlyMap
    // Found devices carry source found, unlike bonded ones, and get the same printer test.
    assertEquals(listOf("POS-80", "found", true), listOf(device.getString("name"), device.getString("source"), device.getBoolean("isPrinter")))
  }
}
