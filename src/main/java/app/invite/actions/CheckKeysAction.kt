/*
 * Sets the key screen to the view model's built key state when Api.getKeys returns any key,
 * otherwise to NoKeysState.
 */
package app.invite.actions

import app.barcode.NoKeysState
import org.lansaria.Api

class CheckKeysAction(
    private val viewModel: KeyViewModel
) {
    fun execute() {
        viewModel.keyScreenState.setValue(
            if (Api.getKeys(viewModel.appContext).isNotEmpty()) {
                viewModel.buildKeyState()
            } else {
                NoKeysState
            }
        )
    }
}
