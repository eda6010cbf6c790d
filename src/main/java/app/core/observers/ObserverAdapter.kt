/*
 * Wraps a lambda as a LiveData observer, passing each changed value through.
 */
package app.core.observers

import androidx.lifecycle.Observer

class ObserverAdapter(

        private val action : (Any?) -> Unit

) : Observer<Any?> {

    override fun onChanged(value: Any?) = action(value)
}
