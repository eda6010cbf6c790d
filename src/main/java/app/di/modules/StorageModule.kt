package app.di.modules

import android.app.Activity
import app.animation.callbacks.declareModule
import app.lifecycle.ConnectivityMonitor
import app.lifecycle.LifecycleHandler
import app.permission.handler.PermissionHandler
import app.permission.handler.RequirementChecker
import app.permission.request.PermissionRequester
import app.permission.request.RuntimePermissionRequester
import kotlinx.coroutines.CoroutineScope

val StorageModule = declareModule {

    factory<LifecycleHandler> { ConnectivityMonitor(context = get()) }
    // Parameters are matched by position, so callers must pass the activity, request code and
    // coroutine scope in exactly this order.
    factory<PermissionRequester> { (activity: Activity, requestCode: Int, scope: CoroutineScope) ->
        RuntimePermissionRequester(activity, requestCode, scope)
    }
    // Takes the same three positional parameters as the requester binding.
    factory<PermissionHandler> { (activity: Activity, requestCode: Int, scope: CoroutineScope) ->
        RequirementChecker(activity, requestCode, scope)
    }

}
