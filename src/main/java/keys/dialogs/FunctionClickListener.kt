/*
 * Turns a lambda into a View.OnClickListener and passes the clicked view to it unchanged.
 */
package keys.dialogs

import android.view.View

class FunctionClickListener(private val callback: (View?) -> Unit) : View.OnClickListener {

    override fun onClick(v: View?) {
        callback(v)
    }

}
