/*
 * Resets the key screen state to KeyNotFound, dropping whatever it held.
 */
package app.invite.actions

import app.barcode.KeyNotFound

class ClearStatusAction(
    private val viewModel: KeyViewModel
) {
    fun execute() {
        viewModel.keyScreenState.setValue(KeyNotFound)
    }
}
