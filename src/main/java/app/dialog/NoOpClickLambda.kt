/*
 * Click handler singleton that ignores the clicked view and does nothing.
 */
package app.dialog

import android.view.View

object NoOpClickLambda : (View) -> Unit {
    override fun invoke(v: View) {}
}
