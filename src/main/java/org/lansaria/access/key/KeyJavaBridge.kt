package org.lansaria.access.key

/**
 * Lets code outside the module read a key's internal data and save value.
 */
class KeyJavaBridge(
    val key: Key
) {
    val mobileId: String = key.mobileId

    val accessPointType: Int = key.accessPointType

    fun formSaveValue() = key.formSaveValue()
}
