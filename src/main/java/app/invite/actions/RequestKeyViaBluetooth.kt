/*
 * Marks a Bluetooth key request as started and in progress, then starts it asynchronously with
 * presenter.onKeyRequestResult as callback.
 */
package app.invite.actions

import app.barcode.BluetoothStartedState
import org.lansaria.Api

class RequestKeyViaBluetooth(private val presenter: KeyViewModel, private val forceRequest:Boolean){
    suspend fun execute(){
        presenter.requestResultState.value = BluetoothStartedState.STARTED
        presenter.keyRequestInProgress = true
        Api.requestKeyViaBluetoothAsync(presenter.appContext, forceRequest, presenter.onKeyRequestResult)
    }
}
