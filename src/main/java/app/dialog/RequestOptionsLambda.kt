/*
 * Click handler that opens the activity's settings fragment with the KEY_REQUEST_OPTIONS extra
 * key.
 */
package app.dialog

import android.view.View
import app.access.model.ExtraKey
import org.dorbezo.acid.main_screen.view.MainActivity

class RequestOptionsLambda(
    private val activity: MainActivity
) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.openSettingsFragment(ExtraKey.KEY_REQUEST_OPTIONS)
    }
}
