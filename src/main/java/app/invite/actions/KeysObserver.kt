/*
 * Keeps the view model's screen state in step with the key list. An empty list shows NoKeysState,
 * and the first keys after an empty screen build the selected-key state unless a QR request is
 * running. If the default key has disappeared, its id is set to null and the state is refreshed.
 */
package app.invite.actions

import app.barcode.NoKeysState
import app.barcode.SelectedKeyState
import androidx.lifecycle.Observer
import org.lansaria.Api
import org.lansaria.access.key.Key

class KeysObserver(private val viewModel: KeyViewModel) : Observer<List<Key>> {
    override fun onChanged(keys: List<Key>) {
        if (keys.isEmpty()) {
            viewModel.keyScreenState.setValue(NoKeysState)
        } else {
            val wasNoKeys = viewModel.keyScreenState.value == NoKeysState
            if (wasNoKeys && !viewModel.keyRequestInProgress && viewModel.keyScreenState.value !is SelectedKeyState) {
                viewModel.keyScreenState.setValue(viewModel.buildKeyState(keys))
            } else if (viewModel.defaultKeyId != null && !Api.keyExists(viewModel.appContext, viewModel.defaultKeyId!!)) {
                viewModel.defaultKeyId = null
                viewModel.refreshKeyState()
            }
        }
    }
}
