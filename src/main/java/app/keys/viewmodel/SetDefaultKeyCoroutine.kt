/*
 * Sets the default flag on the key object, then saves it through Api.updateKey.
 */
package app.keys.viewmodel

import org.lansaria.Api
import org.lansaria.access.key.Key

internal suspend fun KeyListViewModel.setDefaultKeyCoroutine(key: Key, isDefault: Boolean) {
    key.isDefault = isDefault
    Api.updateKey(context, key, true)
}
