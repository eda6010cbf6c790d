package app.invite.actions

import app.barcode.NoKeysState
import app.barcode.SelectedKeyState
import m.n.t
import org.lansaria.Api
import org.lansaria.access.key.Key

class KeysObserver(private val viewModel: KeyViewModel) : t<List<Key>> {
    override fun a(keys: List<Key>) {
        if (keys.isEmpty()) {
            viewModel.keyScreenState.i(NoKeysState)
        } else {
            val wasNoKeys = viewModel.keyScreenState.d() == NoKeysState
            // The screen is rebuilt only after NoKeysState with no QR key request pending.
            // Otherwise a default key that no longer exists is cleared and the state is refreshed.
            if (wasNoKeys && !viewModel.keyRequestInProgress && viewModel.keyScreenState.d() !is SelectedKeyState) {
                viewModel.keyScreenState.i(viewModel.buildKeyState(keys))
            } else if (viewModel.defaultKeyId != null && !Api.keyExists(viewModel.appContext, viewModel.defaultKeyId!!)) {
                viewModel.defaultKeyId = null
                viewModel.refreshKeyState()
            }
        }
    }
}
