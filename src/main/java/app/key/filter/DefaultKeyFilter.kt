/*
 * Narrows KeyFilter to keys whose isDefault is true, applying that check after the base class's
 * own selection in both lookups.
 */
package app.key.filter

import android.content.Context
import app.scan.timeout.Session as AccessPoint
import org.lansaria.access.key.Key

/**
 * Only "default" keys are used.
 */
class DefaultKeyFilter(context: Context) : KeyFilter(context) {

    /**
     * Because buildAccessPointMask reads keys through loadKeys, this override also limits the mask
     * to default keys.
     */
    override fun loadKeys(): List<Key> {
        return super.loadKeys().filter { it.isDefault }
    }

    override fun keysForAccessPoint(accessPoint: AccessPoint): List<Key> {
        return super.keysForAccessPoint(accessPoint).filter { it.isDefault }
    }
}
