/*
 * Click handler that asks the activity's view model to refresh key state.
 */
package app.dialog

import android.view.View
import org.dorbezo.acid.main_screen.view.MainActivity

class RefreshKeyStateLambda(
    private val activity: MainActivity
) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.viewModel.refreshKeyState()
    }
}
