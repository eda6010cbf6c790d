package app.dialog

import android.view.View
import org.dorbezo.acid.main_screen.view.MainActivity

/**
 * @brief Click listener that forwards clicks to the activity's view model
 */
class MainActivityClickListener(

        private val activity: MainActivity
) : (View) -> Unit {

    /**
     * Every click, whatever the view, goes to the same view model handler.
     */
    override fun invoke(view: View) {
        activity.viewModel.onViewClicked()
    }
}
