/*
 * Starts an access request with the default key only when its id is set, the key exists and it is
 * usable; otherwise does nothing.
 */
package app.invite.actions

import android.os.Bundle
import org.lansaria.Api

class RequestAccessAction(private val presenter: KeyViewModel) {
    suspend fun execute(){
        // The `!!` runs only after the null check has short-circuited.
        if(presenter.defaultKeyId == null || !Api.keyExists(presenter.appContext, presenter.defaultKeyId!!)
                || !presenter.isDefaultKeyUsable())
            return
        presenter.firebase.logEvent("mobile_id_request_button_pressed", Bundle.EMPTY)
        presenter.awaitingRequestResult = true
        Api.requestAccess(presenter.appContext, presenter.defaultKeyId!!)
    }
}
