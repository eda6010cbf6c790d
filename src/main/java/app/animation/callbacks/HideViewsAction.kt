/*
 * Invoking this action sets each given view to GONE, freeing its layout space.
 */
package app.animation.callbacks

import android.view.View

class HideViewsAction(

        private val views : Array<View>

) : () -> Unit {

    override fun invoke() {

        for (view in views)

            view.visibility = View.GONE
    }
}
