/*
 * Makes the given key the default, registers it with Api for requests, and refreshes the key
 * screen state.
 */
package app.invite.actions

import org.lansaria.Api

class SetKeyAction(
    private val viewModel: KeyViewModel,
    private val key: String
) {
    fun execute() {
        viewModel.defaultKeyId = key
        Api.setKeyForRequest(key)
        viewModel.keyScreenState.setValue(viewModel.buildKeyState())
    }
}
