/*
 * Registers factories that build a QR-only barcode detector from a resolved Context and wrap it in
 * a BarcodeFrameDetector.
 */
package app.di.modules

import android.content.Context
import app.animation.callbacks.declareModule
import app.barcode.BarcodeFrameDetector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

val DataSourceModule = declareModule {

    factory<BarcodeFrameDetector> {
        // The detector argument is supplied by get(), which is satisfied by the BarcodeDetector
        // factory below.
        BarcodeFrameDetector(detector = get())
    }

    factory<BarcodeDetector> {
        val context = get<Context>()
        // Only QR codes are enabled, so other barcode formats go unreported.
        BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build()
    }

}
