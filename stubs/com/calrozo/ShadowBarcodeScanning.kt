// Stand-in for ML Kit's barcode decoder, a native library that can't load on the JVM: a Robolectric
// shadow of BarcodeScanning.getClient() whose scanner decodes the frame's luminance (the Y plane of
// the NV21 frame) with ZXing and hands back ML Kit Barcodes carrying the decoded text.
package com.calrozo

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BarcodeScanning::class)
class ShadowBarcodeScanning {
  companion object {
    /**
     * process returns an already completed task, where ML Kit decodes in the background.
     */
    @JvmStatic
    @Implementation
    fun getClient(): BarcodeScanner = proxy(BarcodeScanner::class.java) { name, args ->
      if (name == "process") Tasks.forResult(decode(args!![0] as InputImage)) else null
    }

    private fun decode(image: InputImage): List<Barcode> {
      val frame = image.byteBuffer!!.duplicate().let { ByteArray(it.remaining()).apply { it.get(this) } }
      val luminance = PlanarYUVLuminanceSource(
          frame, image.width, image.height, 0, 0, image.width, image.height, false)
      val text = try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(luminance)), mapOf(DecodeHintType.TRY_HARDER to true)).text
      } catch (e: NotFoundException) {
        return emptyList()
      }
      // The format is always FORMAT_UNKNOWN and the type TYPE_TEXT, where ML Kit reports the
      // code's own format and, for EAN or UPC, TYPE_PRODUCT.
      return listOf(Barcode(proxy(BarcodeSource::class.java) { name, _ ->
        when (name) {
          "getRawValue", "getDisplayValue" -> text
          "getFormat" -> Barcode.FORMAT_UNKNOWN
          "getValueType" -> Barcode.TYPE_TEXT
          else -> null
        }
      }))
    }

    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) })
  }
}
