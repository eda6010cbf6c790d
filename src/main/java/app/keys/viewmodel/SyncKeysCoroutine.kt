/*
 * Syncs keys and rereads them, then on the main thread posts the sync result to error and passes
 * the keys to keyObserver.
 */
package app.keys.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.lansaria.Api

internal suspend fun KeyListViewModel.syncKeysCoroutine() {
    val error = Api.syncKeys(false)
    val keys = Api.getKeys(context)
    withContext(Dispatchers.Main) {
        this@syncKeysCoroutine.error.value = error
        keyObserver.onChanged(keys)
    }
}
