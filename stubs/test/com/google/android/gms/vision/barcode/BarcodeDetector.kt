// Stand-in for the Play-services barcode detector (play-services-vision), whose decoder is a
// downloaded native module that never runs off a device. Same class name, so on the test class path
// it comes before the library's class; only the members the app calls. QR codes decode with ZXing.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class BarcodeDetector private constructor(private val formats: Int) : Detector<Barcode>() {

    override fun isOperational() = true

    /** The QR code in the frame's luminance (camera NV21 data or a bitmap), at key 0; else none. */
    override fun detect(frame: Frame): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        if (formats != Barcode.ALL_FORMATS && formats and Barcode.QR_CODE == 0) return found
        val (width, height) = frame.metadata.run { width to height }
        val gray = frame.grayscaleImageData.duplicate().let { ByteArray(it.remaining()).apply { it.get(this) } }
        try {
            val source = PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false)
            val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            found.put(0, Barcode().apply { format = Barcode.QR_CODE; rawValue = text; displayValue = text })
        } catch (e: ReaderException) {
        }
        return found
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var formats = Barcode.ALL_FORMATS

        fun setBarcodeFormats(formats: Int) = apply { this.formats = formats }

        fun build() = BarcodeDetector(formats)
    }
}
