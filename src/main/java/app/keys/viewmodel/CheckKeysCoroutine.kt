package app.keys.viewmodel

import org.lansaria.Api

internal suspend fun KeyListViewModel.checkKeysCoroutine() {
    // Loads only when not yet loaded and the API returns keys; otherwise sets loading to true.
    if (isLoaded().not() && Api.getKeys(context).isEmpty().not()) this.loadKeys()
    else loading.value = true
}
