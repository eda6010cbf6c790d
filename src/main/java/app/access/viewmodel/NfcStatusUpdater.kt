package app.access.viewmodel

import android.nfc.NfcAdapter
import app.access.model.state.NfcState
import m.h.b.f_2
import org.lansaria.Api

class NfcStatusUpdater(
    private val viewModel: RequestAccessViewModel,
    private val enabled: Boolean
) {
    /**
     * ENABLED is reported only when the phone's NFC adapter is on; otherwise NFC access is
     * switched off and the state points to phone settings.
     */
    fun update() {
        if (enabled) {
            val scope = f_2.D(viewModel)
            // a missing adapter counts as NFC switched off
            if (NfcAdapter.getDefaultAdapter(viewModel.context)?.isEnabled != true) {
                viewModel.nfcState.i(NfcState.DISABLED_IN_PHONE_SETTINGS)
                Api.requestAccessViaNFC(viewModel.context, false)
                return
            }
        }
        // Reached when disabling or when the adapter is on.
        if (enabled) {
            viewModel.nfcState.i(NfcState.ENABLED)
            Api.requestAccessViaNFC(viewModel.context, true)
        } else {
            viewModel.nfcState.i(NfcState.DISABLED)
            Api.requestAccessViaNFC(viewModel.context, false)
        }
    }
}
