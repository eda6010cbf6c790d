package app.di.modules

import android.content.Context
import app.animation.callbacks.declareModule
import app.barcode.BarcodeFrameDetector
import n.b.a.b.i.l.h4
import n.b.a.b.i.l.o2
import n.b.a.b.o.d.b

val DataSourceModule = declareModule {

    factory<BarcodeFrameDetector> {
        BarcodeFrameDetector(detector = get())
    }

    factory<b> {
        val context = get<Context>()
        val options = o2()
        options.b = 256
        // The options are set before h4 is constructed, because h4 receives them when it is built.
        val instance = h4(context, options)
        b(instance)
    }

}
