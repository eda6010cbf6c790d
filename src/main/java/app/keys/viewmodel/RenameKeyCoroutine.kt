/*
 * Assigns the new name to the key object, then sends it to Api.updateKey.
 */
package app.keys.viewmodel

import org.lansaria.Api
import org.lansaria.access.key.Key

internal suspend fun KeyListViewModel.renameKeyCoroutine(key: Key, changedKeyName: String) {
    key.name = changedKeyName
    Api.updateKey(context, key, false)
}
