/*
 * Suspends until a permission is known to be granted or refused, then calls the request's
 * onAccepted or onDenied callback. An already granted requirement resumes at once with true.
 */
package app.dialog

import android.content.Intent
import app.barcode.PermissionRequest
import app.permission.PermissionState
import org.dorbezo.acid.core.requester.HelperActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun gatePermission(controller: ScanFlowController, permissionRequest: PermissionRequest) {
    val context = controller.hostContext
    val requirement = permissionRequest.request
    val granted = suspendCoroutine<Boolean> { cont ->
        if (requirement.isGranted()) {
            cont.resume(true)
        } else {
            // Until the continuation parked here is resumed, execution stays suspended and neither
            // callback runs.
            PermissionState.pendingResult = cont
            PermissionState.source = requirement
            context.startActivity(Intent(context, HelperActivity::class.java))
        }
    }

    if (granted) {
        permissionRequest.onAccepted()
    } else {
        permissionRequest.onDenied()
    }
}
