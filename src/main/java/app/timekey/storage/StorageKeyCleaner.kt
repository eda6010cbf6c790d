/*
 * Clears a stored key by id, sending time-key storage ids to the SessionController and every other
 * id to KeyStore.
 */
package app.timekey.storage

import android.content.Context
import app.key.KeyStore
import app.session.SessionController
import org.lansaria.access.key.TimeKey

class StorageKeyCleaner(internal val context: Context, internal val timeKeyManager: SessionController) :
    StorageCleaner {

    override suspend fun clearKey(keyId: String) {
        if (!TimeKey.isStorageTimeKeyId(keyId)) {
            KeyStore.clearKey(context, keyId, true)
        } else
            try {
                timeKeyManager.clearTimeKey(keyId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }
}
