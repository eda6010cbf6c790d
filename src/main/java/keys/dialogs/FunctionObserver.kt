package keys.dialogs

import androidx.lifecycle.Observer

/**
 * Passes each value given to onChanged, possibly null, unchanged to callback.
 */
class FunctionObserver(private val callback: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        callback(value)
    }
}
