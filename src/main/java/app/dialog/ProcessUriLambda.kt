/*
 * On click, runs InvitationLinkResolver.resolve for the stored Uri through the activity view
 * model's launchInViewModel, ignoring the clicked view.
 */
package app.dialog

import android.net.Uri
import android.view.View
import app.animation.callbacks.launchInViewModel
import app.invite.actions.InvitationLinkResolver
import org.dorbezo.acid.main_screen.view.MainActivity

class ProcessUriLambda(
    private val activity: MainActivity,
    private val uri: Uri
) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.viewModel.launchInViewModel { InvitationLinkResolver(activity.viewModel, uri).resolve() }
    }
}
