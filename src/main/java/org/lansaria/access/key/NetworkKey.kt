/*
 * Network keys build on SimpleKey and use the same stored value. Their id defaults to the single
 * "network" slot. Api.storeDemand makes one, with that default id, when a demand's prefix is "N".
 */
package org.lansaria.access.key

/**
 * Key issued by a network reader over Bluetooth; accessPointType is 1.
 */
class NetworkKey(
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

    internal override val accessPointType: Int
        get() = 1

    internal override fun isKeyPrefix(prefix: String): Boolean {
        return isNetworkKeyPrefix(prefix)
    }

    companion object {
        const val DEFAULT_STORAGE_ID = "network"
        const val DEFAULT_KEY_NAME = "Network"

        private const val DEFAULT_PREFIX = "N"

        /**
         * The id is passed through unchanged, because the stored value holds no id. Only the
         * mobile id, colour, default flag and name come from the value.
         */
        fun fromStorage(id: String, value: String): NetworkKey {
            val key = SimpleKey.fromStorage(value)

            return NetworkKey(
                id,
                key.mobileId,
                key.name,
                key.color,
                key.isDefault
            )
        }

        fun isNetworkKeyPrefix(prefix: String): Boolean {
            return prefix == DEFAULT_PREFIX
        }

        /**
         * Any id that begins with "network" matches, the default one included.
         */
        fun isNetworkStorageKeyId(storageId: String): Boolean {
            return storageId.startsWith(DEFAULT_STORAGE_ID)
        }
    }
}
