/*
 * Stores each new key list on the view model, orders it and publishes it to validKeys. Once
 * loading has finished, it also updates the choose-item status and keeps only keys whose
 * validation gives USE or SHOW_PHONE_TIME_INVALID.
 */
package app.keys.viewmodel

import java.util.ArrayList
import keys.model.ChooseItemMode
import androidx.lifecycle.Observer
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction
import org.lansaria.access.key_sort.SortAccordingToOtherList
import org.lansaria.access.key_sort.SortByValidation

internal class KeysLoadObserver(private val viewModel: KeyListViewModel) : Observer<List<Key>> {

    override fun onChanged(value: List<Key>?) {
        val keys = value as List<Key>
        viewModel.keys = keys
        // The order already in validKeys is followed when present; if validKeys is null, the keys
        // are sorted by validation instead.
        val sorted = viewModel.validKeys.value?.let { SortAccordingToOtherList(it) }?.sortKeys(keys)
            ?: SortByValidation().sortKeys(keys)
        val keysList = if (viewModel.isLoaded()) {
            val state = viewModel.buildState(keys)
            val previousState = viewModel.status.value as? ChooseItemMode
            // status is set only when no choose-item state exists or its value differs.
            if (previousState == null || state.keysDisabled != previousState.keysDisabled) {
                viewModel.status.value = state
            }
            sorted.filter {
                val action = it.validate()
                KeyAction.USE == action || KeyAction.SHOW_PHONE_TIME_INVALID == action
            }
        } else sorted
        // A new ArrayList is posted each time, so observers get a fresh list object.
        viewModel.validKeys.value = ArrayList(keysList)
    }
}
