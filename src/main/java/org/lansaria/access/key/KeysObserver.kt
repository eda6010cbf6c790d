package org.lansaria.access.key

import androidx.lifecycle.Observer
import kotlinx.coroutines.CoroutineScope

/**
 * Pairs an observer of key lists with the coroutine scope it belongs to.
 */
data class KeysObserver(
    val observer: Observer<List<Key>>,
    val scope: CoroutineScope
)
