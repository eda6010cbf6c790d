package keys.model

import org.lansaria.access.key.Key

/**
 * What a key card asks of its screen.
 */
interface KeyCallback {
    /**
     * Returns the name to show once the user is done: the new one, or the old one on cancel.
     */
    suspend fun renameKey(key: Key, oldLocalizedKeyName: String): String

    fun onKeyDefaultChanged(key: Key, isDefault: Boolean)

    fun onDeleteKey(key: Key)
}
