package app.core.observers

import m.n.t

/**
 * Passes each value, null included, unchanged to the wrapped function.
 */
class ObserverAdapter(

        private val action : (Any?) -> Unit

) : t {

    override fun a(value: Any?) = action(value)
}
