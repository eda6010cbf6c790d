package app.access.ui

import androidx.lifecycle.Observer

/**
 * Adapter that allows to create the [Observer] using a simple function instead a lambda expression.
 */
class FunctionObserver(private val callback: (value: Any?) -> Unit): Observer<Any?> {
    /**
     * Every emitted value, including null, goes straight to the function.
     */
    override fun onChanged(value: Any?) {
        callback.invoke(value)
    }
}
