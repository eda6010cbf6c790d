/*
 * Suspends until the NFC requirements are granted or refused, parking the continuation in
 * PermissionState while HelperActivity asks; a refusal unchecks the NFC switch, a grant updates
 * NFC status through the view model.
 */
package app.access.ui

import android.content.Intent
import android.widget.Switch
import app.access.viewmodel.NfcStatusUpdater
import app.animation.callbacks.launchInViewModel
import app.permission.PermissionState
import app.permission.requirements.NfcRequirements
import androidx.lifecycle.lifecycleScope
import org.dorbezo.acid.R
import org.dorbezo.acid.core.requester.HelperActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Requests access to the NFC.
 */
suspend fun SettingsFragment.requestNfcAccess() {
    val ctx = requireContext()
    val requirements = NfcRequirements(ctx, this.lifecycleScope)
    val permissionGranted = suspendCoroutine<Boolean> { continuation ->
        if(requirements.isGranted()) {
            continuation.resume(true)
            return@suspendCoroutine
        }

        // These are set before the activity starts, so the stored continuation and its source are
        // in place by the time the activity can run.
        PermissionState.pendingResult = continuation
        PermissionState.source = requirements
        ctx.startActivity(
            Intent(ctx, HelperActivity::class.java)
        )
    }

    if(!permissionGranted) {
        val view = requireView()
        // Unchecks the switch so it matches the refused permission.
        view.findViewById<Switch>(R.id.nfc_switch).isChecked = false
        return
    }

    viewModel.launchInViewModel { NfcStatusUpdater(viewModel, true).update() }
}
