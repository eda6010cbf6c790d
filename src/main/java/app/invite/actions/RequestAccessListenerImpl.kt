package app.invite.actions

import android.os.Bundle
import app.barcode.KeyAvailabilityState
import app.barcode.NfcAccessDeniedState
import app.barcode.NfcAccessEnabledState
import app.barcode.NfcAccessGrantedState
import app.barcode.NfcDisabledState
import app.barcode.NfcLoadingState
import app.barcode.NfcUnavailableState
import org.lansaria.Api

class RequestAccessListenerImpl(
    private val viewModel: KeyViewModel
) : Api.RequestAccessListener {

    override fun result(result: Api.RequestAccessResult) {
        // branches follow the constant positions in Api.RequestAccessResult
        viewModel.nfcState.setValue(
            when (result.ordinal) {
                0 -> NfcAccessEnabledState
                1 -> NfcAccessGrantedState
                // The key counts as available unless both the library default key and the cached
                // default id are null.
                2 -> KeyAvailabilityState(
                    !(
                        Api.getDefaultKey(viewModel.appContext) == null &&
                            viewModel.defaultKeyId == null
                        )
                )
                3 -> NfcDisabledState
                4 -> NfcAccessDeniedState
                5 -> NfcUnavailableState
                else -> throw NoWhenBranchMatchedException()
            }
        )

        // UNKNOWN is still published above but does not count as success. The flag is cleared so
        // each button press is logged at most once.
        if (result == Api.RequestAccessResult.UNKNOWN) return
        if (viewModel.awaitingRequestResult) {
            viewModel.awaitingRequestResult = false
            viewModel.firebase.logEvent("mobile_id_request_button_pressed_success", Bundle.EMPTY)
        }
    }

    override fun started() {
        viewModel.nfcState.setValue(NfcLoadingState)
    }
}
