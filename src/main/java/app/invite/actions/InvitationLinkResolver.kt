/*
 * Checks an invitation URI against the app's indexing link string. It posts the parsed link's text
 * as a TextReplyResult, or InvalidInvitation when Api.parseInvitationUrl returns null.
 */
package app.invite.actions

import android.net.Uri
import app.barcode.InvalidInvitation
import app.barcode.TextReplyResult
import org.dorbezo.acid.R
import org.lansaria.Api

class InvitationLinkResolver(
    private val viewModel: KeyViewModel,
    private val uri: Uri
) {
    fun resolve() {
        val context = viewModel.appContext
        val invitationLink = Api.parseInvitationUrl(context, context.getString(R.string.indexing_link), uri)
        if (invitationLink != null) {
            viewModel.keyStatusState.setValue(TextReplyResult(invitationLink.toString()))
        } else {
            viewModel.keyStatusState.setValue(InvalidInvitation)
        }
    }
}
