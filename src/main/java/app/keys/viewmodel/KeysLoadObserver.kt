package app.keys.viewmodel

import java.util.ArrayList
import keys.model.ChooseItemMode
import m.n.t
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction
import org.lansaria.access.key_sort.SortAccordingToOtherList
import org.lansaria.access.key_sort.SortByValidation

internal class KeysLoadObserver<T>(private val viewModel: KeyListViewModel) : t {

    override fun a(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val keys = value as List<Key>
        viewModel.keys = keys
        // Keeps the order of the current validKeys list when it exists; otherwise sorts by
        // validation.
        val sorted = viewModel.validKeys.d()?.let { SortAccordingToOtherList(it) }?.sortKeys(keys)
            ?: SortByValidation().sortKeys(keys)
        val keysList = if (viewModel.isLoaded()) {
            val state = viewModel.buildState(keys)
            val previousState = viewModel.status.d() as? ChooseItemMode
            // status.i runs only when no choose-item state exists or its value differs.
            if (previousState == null || state.value != previousState.value) {
                viewModel.status.i(state)
            }
            // Once loaded, only keys validating to USE or SHOW_PHONE_TIME_INVALID are kept; before
            // that, all sorted keys pass.
            sorted.filter {
                val action = it.validate()
                KeyAction.USE == action || KeyAction.SHOW_PHONE_TIME_INVALID == action
            }
        } else sorted
        viewModel.validKeys.i(ArrayList(keysList))
    }
}
