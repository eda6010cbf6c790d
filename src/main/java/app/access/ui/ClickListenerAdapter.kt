package app.access.ui

import android.view.View

/**
 * Adapter that allows to create the [View.OnClickListener] using a simple function instead a lambda expression.
 */
class ClickListenerAdapter : View.OnClickListener {
    /**
     * Fixed at construction and never replaced.
     */
    private val callback: (View) -> Unit

    /**
     * Creates a new instance of this adapter.
     * @param callback the callback to invoke
     */
    constructor(callback: (View) -> Unit) {
        this.callback = callback
    }

    /**
     * Every click is forwarded unchanged to the callback.
     */
    override fun onClick(v: View) {
        callback.invoke(v)
    }
}
