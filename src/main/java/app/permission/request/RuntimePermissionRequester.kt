package app.permission.request

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class RuntimePermissionRequester(

        private val activity : Activity,

        private val requestCode : Int,

        private val scope : CoroutineScope
): PermissionRequester {

    /**
     * List of permission that not granted
     */
    private var pendingPermissions = arrayOf<String>()

    /**
     * Continuation that stops coroutine if permission requires
     *
     * Continuation resumes inside [requestPermissions]
     */
    private var resumeContinuation : Continuation<Boolean>? = null

    override suspend fun requestPermissions(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // Results for another request code are ignored, and the suspended call stays suspended.
        if (this.requestCode != requestCode)

            return

        // An empty result array means the dialog was interrupted: it ends the request as not
        // granted, like a refusal.
        if (permissions.isEmpty()) {

            resumeContinuation?.resume(false)

            pendingPermissions = arrayOf()

            resumeContinuation = null

            return
        }

        val notGranted = arrayListOf<String>()

        // Add all permissions that not granted
        permissions.forEachIndexed { index, permission ->

            val notGrantedPerm = grantResults[index] == PackageManager.PERMISSION_DENIED

            if (notGrantedPerm)

                notGranted += permission
        }


        // Add all permissions that still not granted
        pendingPermissions.forEach {

            // A requested permission missing from the results counts as not granted.
            if (!permissions.contains(it))
                notGranted += it
        }

        // Check the remain permissions
        if (notGranted.isEmpty()) {

            // All permissions granted
            resumeContinuation?.resume(true)

        } else {

            // Permissions has not been granted
            resumeContinuation?.resume(false)
        }

        // Clearing the state means a later result cannot resume this continuation a second time,
        // which would throw.
        pendingPermissions = arrayOf()

        resumeContinuation = null
    }

    override suspend fun checkPermissions(permissions: Array<String>): Boolean {

        // This filter only decides whether anything is missing. The full list is requested below.
        pendingPermissions = permissions.filter { permission ->

            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED

        }.toTypedArray()

        // If everything is already granted, return without suspending.
        if (pendingPermissions.isEmpty())

            return true

        // Set this first!
        pendingPermissions = permissions

        // pendingPermissions now holds the full list, so a result that omits any of them resolves
        // to false.
        return suspendCoroutine<Boolean> { continuation ->

            // Set current coroutine continuation, that can resume after permissions requests
            resumeContinuation = continuation

            // On API 23+ the activity requests directly. Below that, only a result-callback activity
            // gets a request, posted to the main thread.
            when {

                // We should request permissions on standard way
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {

                    if (activity is ActivityCompat.RequestPermissionsRequestCodeValidator) {

                        activity.validateRequestPermissionsRequestCode(requestCode)
                    }

                    activity.requestPermissions(permissions, requestCode)
                }

                activity is ActivityCompat.OnRequestPermissionsResultCallback -> {

                    // Launch and allow react on permission call result
                    Handler(Looper.getMainLooper()).post { ActivityCompat.requestPermissions(activity, permissions, requestCode) }
                }
            }
        }
    }
}
