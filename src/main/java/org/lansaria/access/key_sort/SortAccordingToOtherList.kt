package org.lansaria.access.key_sort

import org.lansaria.access.key.Key

/**
 * Keys found in the other list come first, in its order; the rest follow in their own order.
 */
class SortAccordingToOtherList(private val other: List<Key>) : KeySort {
    override fun sortKeys(keys: List<Key>): List<Key> {
        val order = other.map { it.id }
        return keys.sortedBy { key -> order.indexOf(key.id).takeIf { it >= 0 } ?: order.size }
    }
}
