/*
 * Turns request-access callbacks into the view model's accessState. started publishes
 * RequestStartedState, and each result maps to exactly one state. After any result except UNKNOWN,
 * a pending awaitingRequestResult flag is cleared and a single success event is logged to the view
 * model's firebase.
 */
package app.invite.actions

import android.os.Bundle
import app.barcode.KeyAvailabilityState
import app.barcode.RequestAcceptedState
import app.barcode.RequestDeniedState
import app.barcode.RequestGrantedState
import app.barcode.RequestStartedState
import app.barcode.RequestUnidentifiedState
import app.barcode.RequestUnknownState
import org.lansaria.Api

class RequestAccessListenerImpl(
    private val viewModel: KeyViewModel
) : Api.RequestAccessListener {

    override fun result(result: Api.RequestAccessResult) {
        viewModel.accessState.setValue(
            when (result) {
                Api.RequestAccessResult.UNKNOWN -> RequestUnknownState
                Api.RequestAccessResult.UNIDENTIFIED -> RequestUnidentifiedState
                // Reports a key as available unless Api has no default key and the view model also
                // holds no default id; either one alone makes it true.
                Api.RequestAccessResult.EMPTY -> KeyAvailabilityState(
                    !(
                        Api.getDefaultKey(viewModel.appContext) == null &&
                            viewModel.defaultKeyId == null
                        )
                )
                Api.RequestAccessResult.ACCEPTED -> RequestAcceptedState
                Api.RequestAccessResult.GRANTED -> RequestGrantedState
                Api.RequestAccessResult.DENIED -> RequestDeniedState
            }
        )

        // UNKNOWN leaves the flag set, so the next known result still logs the event.
        if (result == Api.RequestAccessResult.UNKNOWN) return
        if (viewModel.awaitingRequestResult) {
            viewModel.awaitingRequestResult = false
            viewModel.firebase.logEvent("mobile_id_request_button_pressed_success", Bundle.EMPTY)
        }
    }

    override fun started() {
        viewModel.accessState.setValue(RequestStartedState)
    }
}
