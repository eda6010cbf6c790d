/*
 * Defines the encrypted kind of SimpleKey. It reports access point type 2, uses "Encrypted" as its
 * default name and accepts only the "E" prefix. fromStorage rebuilds one from a stored value under
 * an id the caller gives.
 */
package org.lansaria.access.key

class EncryptedKey(
    id: String = DEFAULT_STORAGE_ID,
    mobileId: String,
    name: String = DEFAULT_KEY_NAME,
    color: Int = -1,
    isDefault: Boolean = false,
) : SimpleKey(
    id, mobileId, name, color, isDefault
) {
    override val defaultKeyName: String
        get() = DEFAULT_KEY_NAME

    /**
     * Java callers read this through KeyJavaBridge; PersonalKey reports 0 here.
     */
    internal override val accessPointType: Int
        get() = 2

    internal override fun isKeyPrefix(prefix: String): Boolean {
        return isEncryptedKeyPrefix(prefix)
    }

    companion object {
        const val DEFAULT_STORAGE_ID = "encrypted"
        const val DEFAULT_KEY_NAME = "Encrypted"

        private const val DEFAULT_PREFIX = "E"

        /**
         * Parses value with SimpleKey.fromStorage and copies its fields, but the id always comes
         * from the argument.
         */
        fun fromStorage(id: String, value: String): EncryptedKey {
            val key = SimpleKey.fromStorage(value)

            return EncryptedKey(
                id,
                key.mobileId,
                key.name,
                key.color,
                key.isDefault
            )
        }

        fun isEncryptedKeyPrefix(prefix: String): Boolean {
            return prefix == DEFAULT_PREFIX
        }

        /**
         * Matches by prefix, so both "encrypted" and "encrypted2" return true.
         */
        fun isEncryptedStorageKeyId(storageId: String): Boolean {
            return storageId.startsWith(DEFAULT_STORAGE_ID)
        }
    }
}
