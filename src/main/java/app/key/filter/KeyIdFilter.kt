/*
 * Narrows KeyFilter to keys whose id equals keyId.
 */
package app.key.filter

import android.content.Context
import app.scan.timeout.Session as AccessPoint
import org.lansaria.access.key.Key

/**
 * Only the key with the given id is used.
 */
class KeyIdFilter(context: Context, private val keyId: String) : KeyFilter(context) {

    override fun loadKeys(): List<Key> {
        return super.loadKeys().filter { it.id == keyId }
    }

    override fun keysForAccessPoint(accessPoint: AccessPoint): List<Key> {
        // If several matching keys share keyId, only the first is returned, so this list holds
        // zero or one entry, unlike loadKeys.
        return super.keysForAccessPoint(accessPoint).filter { it.id == keyId }.firstOrNull()?.let { listOf(it) } ?: emptyList()
    }

}
