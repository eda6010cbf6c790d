package app.access.ui

import android.widget.CompoundButton

/**
 * Adapter that allows to create the [CompoundButton.OnCheckedChangeListener] using a simple function instead a lambda expression.
 */
class CheckedChangeListenerAdapter(private val callback: (compoundButton: CompoundButton, state: Boolean) -> Unit) : CompoundButton.OnCheckedChangeListener {
    /**
     * Forwards the button and its new checked state to the callback on every change.
     */
    override fun onCheckedChanged(view: CompoundButton, value: Boolean) {
        callback.invoke(view, value)
    }
}
