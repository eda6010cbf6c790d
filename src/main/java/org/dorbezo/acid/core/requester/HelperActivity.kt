/*
 * Runs permission checks from an activity that ignores touches. When PermissionState.source is
 * set, it checks the source, runs its checkers, then requests its permissions, all in a
 * main-thread coroutine. It finishes and resumes PermissionState.pendingResult with the Boolean
 * outcome. The requester and handler come lazily from Koin's root scope, built with this activity
 * as a parameter. The system's permission and activity-result callbacks are forwarded to those
 * same instances.
 */
package org.dorbezo.acid.core.requester

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import app.permission.PermissionState
import app.permission.handler.PermissionHandler
import app.permission.requirements.PermissionSource
import app.permission.request.PermissionRequester
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.ScopeDefinition

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HelperActivity : Activity(), CoroutineScope {

    /**
     * MainScope gives a SupervisorJob on Dispatchers.Main, so each launch here runs on the main
     * thread until onDestroy cancels the job.
     */
    override val coroutineContext: CoroutineContext =
        MainScope()
        .coroutineContext
    /**
     * Being lazy, the Koin lookup happens on first use, after the activity exists, so this can be
     * passed as a parameter.
     */
    val permissionRequester: Lazy<PermissionRequester> = lazy {
        val scope = getKoin().getScope(ScopeDefinition.ROOT_SCOPE_ID)
        scope.get(PermissionRequester::class, null) {
            parametersOf(this@HelperActivity, 96, this@HelperActivity)
        }
    }
    val activityResultHandler: Lazy<PermissionHandler> = lazy {
        val scope = getKoin().getScope(ScopeDefinition.ROOT_SCOPE_ID)
        scope.get(PermissionHandler::class, null) {
            parametersOf(this@HelperActivity, 95, this@HelperActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With this flag the window gets no touch events, and touches go to whatever lies behind
        // it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // With no source set nothing is launched, so the activity neither finishes nor resumes
        // pendingResult.
        PermissionState.source?.let { permissionSource ->
            launch {
                val result = ensurePermissions(permissionSource)
                // finish only schedules the destruction, and the result is delivered after it;
                // with a null pendingResult the call is skipped.
                finish()
                PermissionState.pendingResult?.resume(result)
            }
        }
    }

    suspend fun ensurePermissions(permissionSource: PermissionSource): Boolean {

        // An already granted source returns before either lazy value is read, so no Koin lookup
        // takes place.
        if (permissionSource.isGranted) {
            return true
        }
        // The checkers have to pass before the permissions are requested
        if (!activityResultHandler.value.checkAll(permissionSource.checkers)) return false

        return permissionRequester.value.checkPermissions(permissionSource.permissions)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope's job stops any ensurePermissions call still suspended.
        cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reading value here creates the requester if ensurePermissions has not done so yet.
        launch {
            permissionRequester.value.requestPermissions(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        launch {
            // Only the two codes are forwarded; the returned Intent is not passed on.
            activityResultHandler.value.handleResult(
                requestCode,
                resultCode
            )
        }
    }
}
