/*
 * Defines the personal kind of SimpleKey. It reports access point type 0, uses "Personal" as its
 * default name and accepts only the "P" prefix. fromStorage rebuilds one from a stored value under
 * an id the caller gives.
 */
package org.lansaria.access.key

class PersonalKey(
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
     * Java callers read this through KeyJavaBridge; EncryptedKey reports 2 here.
     */
    internal override val accessPointType: Int
        get() = 0

    internal override fun isKeyPrefix(prefix: String): Boolean {
        return isPersonalKeyPrefix(prefix)
    }

    companion object {
        const val DEFAULT_STORAGE_ID = "personal"
        const val DEFAULT_KEY_NAME = "Personal"

        private const val DEFAULT_PREFIX = "P"

        /**
         * Parses value with SimpleKey.fromStorage and copies its fields, but the id always comes
         * from the argument.
         */
        fun fromStorage(id: String, value: String): PersonalKey {
            val key = SimpleKey.fromStorage(value)

            return PersonalKey(
                id,
                key.mobileId,
                key.name,
                key.color,
                key.isDefault
            )
        }

        fun isPersonalKeyPrefix(prefix: String): Boolean {
            return prefix == DEFAULT_PREFIX
        }

        /**
         * Matches by prefix, so both "personal" and "personal1" return true.
         */
        fun isPersonalStorageKeyId(storageId: String): Boolean {
            return storageId.startsWith(DEFAULT_STORAGE_ID)
        }
    }
}
