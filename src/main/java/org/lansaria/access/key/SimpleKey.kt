package org.lansaria.access.key

/**
 * A key that is always usable. Stored as "mobileId|color|isDefault|name"; subclasses give the
 * type (prefix, access point type, default name).
 */
open class SimpleKey(
    override val id: String,
    internal override val mobileId: String,
    override var name: String,
    override var color: Int,
    override var isDefault: Boolean
) : Key() {
    override val defaultKeyName: String
        get() = name

    internal override val accessPointType: Int
        get() = 0

    // A plain SimpleKey carries no type, so no prefix matches it.
    internal override fun isKeyPrefix(prefix: String): Boolean = false

    internal override fun formSaveValue(): String = "$mobileId|$color|$isDefault|$name"

    override fun validate(): KeyAction = KeyAction.USE

    companion object {
        /**
         * Parses formSaveValue(); missing fields give color -1, isDefault false and an empty name.
         * The id is left empty: the typed fromStorage functions take it from the storage id.
         */
        fun fromStorage(value: String): SimpleKey {
            val parts = value.split('|', limit = 4)
            return SimpleKey(
                "",
                parts[0],
                parts.getOrNull(3) ?: "",
                parts.getOrNull(1)?.toIntOrNull() ?: -1,
                parts.getOrNull(2)?.toBoolean() ?: false
            )
        }
    }
}
