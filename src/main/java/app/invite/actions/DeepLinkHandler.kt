/*
 * Turns an incoming intent into a key or invitation update. It tries a Firebase dynamic link
 * first, falls back to the intent's own data URI, then routes the URI by path segment or host.
 * Invite links post a UriResult, and accept links post AcceptInvitation or InvalidInvitation.
 * Other URIs are checked as keys through their qr or id query parameter.
 */
package app.invite.actions

import android.content.Intent
import android.net.Uri
import app.barcode.AcceptInvitation
import app.barcode.InvalidInvitation
import app.barcode.UriResult
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.lansaria.Api

class DeepLinkHandler(
    private val viewModel: KeyViewModel,
    private val intent: Intent?
) {
    suspend fun handle() {
        if (intent == null) return

        // If the Firebase lookup fails, the exception is rethrown from handle, so intent.data is
        // not tried in that case.
        val deepLink: Uri? = suspendCoroutine { continuation ->
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener { pendingDynamicLinkData ->
                    continuation.resume(pendingDynamicLinkData?.link)
                }
                .addOnFailureListener { exception ->
                    continuation.resumeWithException(exception)
                }
        }

        val uri = deepLink ?: intent.data ?: return
        // The branches are checked in order, so a URI with host accept and an invite path segment
        // takes the invite branch.
        when {
            uri.pathSegments.contains("invite") || "invite" == uri.host -> {
                viewModel.keyStatusState.setValue(UriResult(uri))
            }

            uri.pathSegments.contains("accept") || "accept" == uri.host -> {
                if (Api.parseAcceptUrl(viewModel.appContext, uri)) {
                    viewModel.keyStatusState.setValue(AcceptInvitation)
                } else {
                    viewModel.keyStatusState.setValue(InvalidInvitation)
                }
            }

            else -> {
                val qrValue = uri.getQueryParameter("qr")
                val keyIdValue = uri.getQueryParameter("id")
                // qr wins over id when both are present; with neither, no state is set.
                when {
                    qrValue != null -> {
                        viewModel.checkKeyExists(qrValue)
                    }

                    keyIdValue != null -> {
                        viewModel.checkKeyExists(keyIdValue)
                    }
                }
            }
        }
    }
}
