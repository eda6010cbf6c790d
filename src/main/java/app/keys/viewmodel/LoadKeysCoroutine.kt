/*
 * Fetches keys sorted by validation and stores them. Choose-item mode switches to the settings
 * default and publishes every key; any other status gets a built state and the filtered keys.
 */
package app.keys.viewmodel

import keys.model.ChooseItemMode
import keys.model.SettingsMode
import org.lansaria.Api
import org.lansaria.access.key_sort.SortByValidation

internal suspend fun KeyListViewModel.loadKeysCoroutine() {
    var keys = Api.getKeys(context, SortByValidation())
    this.keys = keys
    if (status.value is ChooseItemMode)
        status.value = SettingsMode.defaultState
    else {
        status.value = buildState(keys)
        keys = filterKeys(keys)
    }
    validKeys.value = ArrayList(keys)
}
