package org.lansaria.access.key_sort

import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction

/**
 * Usable keys first, then keys waiting for a correct phone time, then keys with no action; the
 * order inside each group is kept.
 */
class SortByValidation : KeySort {
    override fun sortKeys(keys: List<Key>): List<Key> = keys.sortedBy {
        when (it.validate()) {
            KeyAction.USE -> 0
            KeyAction.SHOW_PHONE_TIME_INVALID -> 1
            KeyAction.NO_ACTION -> 2
        }
    }
}
