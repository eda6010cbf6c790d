/*
 * Contract for reordering keys, which Api.getKeys applies when one is given.
 */
package org.lansaria.access.key_sort

import org.lansaria.access.key.Key

interface KeySort {
    fun sortKeys(keys: List<Key>): List<Key>
}
