/*
 * Wraps a lambda as a click listener, forwarding each clicked view.
 */
package app.animation.callbacks

import android.view.View

class ClickListenerAdapter(

        private val action : (View) -> Unit

) : View.OnClickListener {

    override fun onClick(view: View?) = action(view!!)
}
