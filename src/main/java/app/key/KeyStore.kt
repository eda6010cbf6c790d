package app.key

import android.content.Context
import org.lansaria.Api
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.PersonalKey
import org.lansaria.access.key.TimeKey

/**
 * The keys of the phone, one SharedPreferences entry per key: storage id -> formSaveValue().
 * The kind of key is read from the id's prefix; ids of no known kind are skipped.
 */
object KeyStore {
    private const val PREFERENCES = "org.lansaria.keys"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun load(id: String, value: String): Key? = when {
        TimeKey.isStorageTimeKeyId(id) -> TimeKey.fromStorage(id, value)
        PersonalKey.isPersonalStorageKeyId(id) -> PersonalKey.fromStorage(id, value)
        EncryptedKey.isEncryptedStorageKeyId(id) -> EncryptedKey.fromStorage(id, value)
        NetworkKey.isNetworkStorageKeyId(id) -> NetworkKey.fromStorage(id, value)
        CompanyKey.isCompanyStorageKeyId(id) -> CompanyKey.fromStorage(id, value)
        else -> null
    }

    /** Every stored key, ordered by id. */
    @JvmStatic
    fun query(context: Context): List<Key> =
        preferences(context).all.toSortedMap().mapNotNull { (id, value) ->
            (value as? String)?.let { load(id, it) }
        }

    @JvmStatic
    fun findKey(context: Context, id: String): Key? =
        preferences(context).getString(id, null)?.let { load(id, it) }

    /**
     * Stores the key under its id. The first key stored becomes the default; a default key
     * unsets the default flag of every other key.
     */
    @JvmStatic
    @JvmOverloads
    fun save(context: Context, key: Key, notify: Boolean = true) {
        val others = query(context).filter { it.id != key.id }
        if (others.isEmpty() && findKey(context, key.id) == null) key.isDefault = true
        val editor = preferences(context).edit()
        if (key.isDefault) {
            others.filter { it.isDefault }.forEach {
                it.isDefault = false
                editor.putString(it.id, it.formSaveValue())
            }
        }
        editor.putString(key.id, key.formSaveValue()).apply()
        if (notify) Api.keysChanged(query(context))
    }

    @JvmStatic
    fun clearKey(context: Context, id: String, notify: Boolean) {
        preferences(context).edit().remove(id).apply()
        if (notify) Api.keysChanged(query(context))
    }

    object KeyRepository {
        @JvmStatic
        fun getKeys(context: Context): List<Key> = query(context)

        /** True when a stored key is of the kind the prefix ("P", "E", "N", "C") names. */
        @JvmStatic
        fun hasKey(context: Context, prefix: String): Boolean = query(context).any { it.isKeyPrefix(prefix) }

        @JvmStatic
        fun findKey(context: Context, id: String): Key? = KeyStore.findKey(context, id)

        /** The first key whose storage id starts with the type, e.g. "encrypted" or "network". */
        @JvmStatic
        fun findByType(type: String, keys: List<Key>): Key? = keys.firstOrNull { it.id.startsWith(type) }
    }
}
