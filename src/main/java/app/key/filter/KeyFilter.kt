/*
 * Reads keys from KeyStore and selects them by access point; loadKeys feeds buildAccessPointMask,
 * but keysForAccessPoint queries the store directly, so subclasses override both.
 */
package app.key.filter

import android.content.Context
import app.key.KeyStore
import app.scan.timeout.Session as AccessPoint
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction

open class KeyFilter(private val context: Context) {

    open fun loadKeys(): List<Key> {
        return KeyStore.query(context)
    }

    fun buildAccessPointMask(includeBluetooth: Boolean): AccessPoint.FeatureFlags {
        val flags = AccessPoint.FeatureFlags()

        // Set the bit of every loaded key's access point type
        for (key in loadKeys()) {
            val accessPoint = key.accessPointType
            flags.bits.set(accessPoint)
        }

        // Bit 4 is added only when includeBluetooth is true; for example, keys of types 1 and 3
        // with includeBluetooth true give bits 1, 3 and 4.
        if (includeBluetooth)
            flags.bits.set(4)

        return flags
    }

    open fun keysForAccessPoint(accessPoint: AccessPoint): List<Key> {
        // A key passes only if its type bit is set in the access point's features and validate()
        // returns USE.
        return KeyStore.query(context).filter {
            accessPoint.features.isSet(it.accessPointType) && it.validate() == KeyAction.USE
        }
    }

}
