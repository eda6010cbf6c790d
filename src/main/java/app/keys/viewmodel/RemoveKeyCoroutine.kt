/*
 * Deletes the given key through the API, using its id.
 */
package app.keys.viewmodel

import org.lansaria.Api
import org.lansaria.access.key.Key

internal suspend fun KeyListViewModel.removeKeyCoroutine(key: Key) {
    Api.removeKey(context, key.id)
}
