package app.di.modules

import android.app.Activity
import app.animation.callbacks.declareModule
import app.lifecycle.ConnectivityMonitor
import app.lifecycle.LifecycleHandler
import app.permission.handler.PermissionHandler
import app.permission.handler.RequirementChecker
import app.permission.request.PermissionRequester
import app.permission.request.PermissionRequester2
import kotlinx.coroutines.CoroutineScope

val StorageModule = declareModule {

    factory<LifecycleHandler> { ConnectivityMonitor(context = get()) }
    // Parameters are matched by position, so callers must pass the activity, SDK level and
    // coroutine scope in exactly this order.
    factory<PermissionRequester> { (activity: Activity, sdk: Int, scope: CoroutineScope) ->
        PermissionRequester2(activity, sdk, scope)
    }
    // Takes the same three positional parameters as the requester binding.
    factory<PermissionHandler> { (activity: Activity, sdk: Int, scope: CoroutineScope) ->
        RequirementChecker(activity, sdk, scope)
    }

}
