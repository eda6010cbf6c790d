/*
 * Sealed base for every key kind. Identity and access-point data stay module-internal, while name,
 * color and default flag stay mutable.
 */
package org.lansaria.access.key

sealed class Key {
    abstract val id: String

    internal abstract val mobileId: String
    internal abstract val accessPointType: Int

    abstract var name: String
    abstract var color: Int
    abstract var isDefault: Boolean

    internal abstract fun formSaveValue(): String

    internal abstract fun isKeyPrefix(prefix: String): Boolean

    abstract fun validate(): KeyAction

    abstract val defaultKeyName: String
}
