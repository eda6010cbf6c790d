/*
 * Registers a factory that wraps the FirebaseAnalytics instance for a resolved Context in
 * Api.Firebase.
 */
package app.di.modules

import app.animation.callbacks.declareModule
import com.google.firebase.analytics.FirebaseAnalytics
import org.lansaria.Api

val FirebaseModule = declareModule {

    factory<Api.Firebase> {
        val instance = FirebaseAnalytics.getInstance(get())
        Api.Firebase(instance)
    }

}
