/*
 * Wraps a handler lambda as a View.OnClickListener and passes the clicked view through.
 */
package keys.dialogs

import android.view.View

class LambdaClickListener(private val handler: (View?) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        handler(v)
    }
}
