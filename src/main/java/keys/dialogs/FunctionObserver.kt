package keys.dialogs

import m.n.t

/**
 * Passes each value given to a, possibly null, unchanged to callback.
 */
class FunctionObserver(private val callback: (Any?) -> Unit) : t {
    override fun a(value: Any?) {
        callback(value)
    }
}
