/*
 * Suspends until the location requirements are granted, or parks the continuation in
 * PermissionState and opens HelperActivity to ask; a refusal unchecks the screen-on switch, and a
 * grant enables screen-on access with its notification texts and icon.
 */
package app.access.ui

import android.content.Intent
import android.widget.Switch
import app.permission.PermissionState
import app.permission.requirements.LocationRequirements
import androidx.lifecycle.lifecycleScope
import org.dorbezo.acid.R
import org.dorbezo.acid.core.requester.HelperActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The request access by screen on permission handler
 */
suspend fun SettingsFragment.requestScreenOnAccess() {
    val ctx = requireContext()
    val requirements = LocationRequirements(ctx, this.lifecycleScope)
    val permissionGranted = suspendCoroutine<Boolean> { continuation ->
        if(requirements.isGranted()) {
            // When access is already granted, resuming here and returning skips storing the
            // continuation and launching the activity.
            continuation.resume(true)
            return@suspendCoroutine
        }

        PermissionState.pendingResult = continuation
        PermissionState.source = requirements
        ctx.startActivity(
            Intent(ctx, HelperActivity::class.java)
        )
    }

    if(!permissionGranted) {
        val view = requireView()
        view.findViewById<Switch>(R.id.screen_on_switch).isChecked = false
        return
    }

    // Passes true, yet launchAccessToggle still sets DISABLE_IN_PHONE_SETTINGS when Bluetooth is
    // off, GPS is off or fine location isn't granted.
    viewModel.launchAccessToggle(
        true,
        R.string.notification_text,
        R.string.notification_error_text,
        R.drawable.ic_notification
    )
}
