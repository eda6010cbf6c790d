/*
 * Company-profile keys build on SimpleKey: the stored value keeps the mobile id, colour, default
 * flag and name, while the profile id lives only in the storage id. The companion makes that id
 * and gives the prefix and id tests that mark a key as a company key.
 */
package org.lansaria.access.key

/**
 * Key of a company profile; the storage id is "company<profileId>", so the profile id is read
 * back from the id. accessPointType is 3.
 */
class CompanyKey(
    id: String,
    mobileId: String,
    name: String = DEFAULT_KEY_NAME,
    color: Int = -1,
    isDefault: Boolean = false,
    val profileId: Int
) : SimpleKey(
    id, mobileId, name, color, isDefault
) {
    override val defaultKeyName: String
        get() = DEFAULT_KEY_NAME

    internal override val accessPointType: Int
        get() = 3

    internal override fun isKeyPrefix(prefix: String): Boolean {
        return isCompanyKeyPrefix(prefix)
    }

    companion object {
        const val DEFAULT_STORAGE_ID = "company"
        const val DEFAULT_KEY_NAME = "Company"

        private const val DEFAULT_PREFIX = "C"

        fun storageId(profileId: Int): String = "$DEFAULT_STORAGE_ID$profileId"

        /**
         * The value is parsed by SimpleKey.fromStorage and the profile id is rebuilt from the id:
         * for example "company12" gives 12, and an id whose rest is not a number gives -1.
         */
        fun fromStorage(id: String, value: String): CompanyKey {
            val key = SimpleKey.fromStorage(value)

            return CompanyKey(
                id,
                key.mobileId,
                key.name,
                key.color,
                key.isDefault,
                id.removePrefix(DEFAULT_STORAGE_ID).toIntOrNull() ?: -1
            )
        }

        fun isCompanyKeyPrefix(prefix: String): Boolean {
            return prefix == DEFAULT_PREFIX
        }

        /**
         * Any id that begins with "company" matches, including a bare "company" with no profile
         * id.
         */
        fun isCompanyStorageKeyId(storageId: String): Boolean {
            return storageId.startsWith(DEFAULT_STORAGE_ID)
        }
    }
}
