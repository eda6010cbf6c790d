package org.lansaria.access.key

import kotlinx.coroutines.CoroutineScope
import util.observer.ValueObserver

/**
 * As a data class, entries with the same observer and scope compare equal and share a hash code.
 */
data class KeysObserver(
    val observer: ValueObserver<List<Key>>,
    val scope: CoroutineScope
)
