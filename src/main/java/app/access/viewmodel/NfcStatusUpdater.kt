/*
 * Sets the model's NFC state and tells Api whether access via NFC should be on. A request to
 * enable falls back to DISABLED_IN_PHONE_SETTINGS when the phone's adapter is off or absent.
 */
package app.access.viewmodel

import android.nfc.NfcAdapter
import app.access.model.state.NfcState
import androidx.lifecycle.viewModelScope
import org.lansaria.Api

class NfcStatusUpdater(
    private val viewModel: RequestAccessViewModel,
    private val enabled: Boolean
) {
    fun update() {
        if (enabled) {
            val scope = viewModel.viewModelScope
            // a missing adapter counts as NFC switched off
            if (NfcAdapter.getDefaultAdapter(viewModel.context)?.isEnabled != true) {
                viewModel.nfcState.value = NfcState.DISABLED_IN_PHONE_SETTINGS
                Api.requestAccessViaNFC(viewModel.context, false)
                // Returning here keeps the ENABLED branch below from overwriting the settings
                // state.
                return
            }
        }
        if (enabled) {
            viewModel.nfcState.value = NfcState.ENABLED
            Api.requestAccessViaNFC(viewModel.context, true)
        } else {
            viewModel.nfcState.value = NfcState.DISABLED
            Api.requestAccessViaNFC(viewModel.context, false)
        }
    }
}
