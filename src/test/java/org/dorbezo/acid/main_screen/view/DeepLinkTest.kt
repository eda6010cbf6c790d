/*
 * Deep-link tests for MainActivity: each builds a VIEW intent with the BROWSABLE category, checks
 * that the package manager resolves it to MainActivity, then starts or re-delivers it.
 * awaitHandled() steps the looper until the activity's lifecycleScope has no child jobs left. The
 * tests then check the view model's key status, the status line, any dialog and the keys stored
 * through Api. DynamicLinkService is installed as a shadow, and KeyIssueServer answers the QR
 * test. urlFormatRules calls Api's URL helpers directly and never opens an activity.
 */
package org.dorbezo.acid.main_screen.view

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.barcode.AcceptInvitation
import app.barcode.InvalidInvitation
import app.barcode.KeyExistsState
import app.barcode.QrValidationState
import app.barcode.TextReplyResult
import app.barcode.UriResult
import app.key.KeyStore
import java.time.Duration
import kotlinx.coroutines.Job
import org.dorbezo.acid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.PersonalKey
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.DynamicLinkService
import stubs.KeyIssueServer

/** Links opened in MainActivity: invite, accept, qr= and id=, and the URL format they share. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DynamicLinkService::class])
class DeepLinkTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters read afresh on each use, so they always reflect the latest controller and view
     * model state.
     */
    private val activity get() = controller.get()
    private val status get() = activity.findViewById<TextView>(R.id.main_status_text).text.toString()
    private val keyStatus get() = activity.viewModel.keyStatusState.value
    private val app get() = RuntimeEnvironment.getApplication()

    /** Destroying the activity clears its view model, which takes its listeners off Api. */
    @After
    fun close() {
        // urlFormatRules never creates a controller, so the guard is needed to avoid touching an
        // uninitialized lateinit.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun intent(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)

    /** Opens the link as the system does (through the manifest's filter) and waits until it is handled. */
    private fun open(link: String) {
        val intent = intent(link)
        // If no activity resolves the intent, the name is null and this assert fails instead of a
        // later step.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        awaitHandled()
    }

    private fun newIntent(link: String) {
        // Delivers the link to the running activity through newIntent rather than creating a new
        // activity.
        controller.newIntent(intent(link))
        awaitHandled()
    }

    /**
     * Done once every coroutine launched in the activity's lifecycleScope has finished.
     */
    private fun awaitHandled() = await { activity.lifecycleScope.coroutineContext[Job]!!.children.none() }

    /**
     * Up to 300 rounds, each advancing the looper 20 ms and sleeping 10 ms: about 6 s of virtual
     * time and at least 3 s of real time. The first value that is neither null nor false is
     * returned, so a Boolean predicate returns true. Running out of rounds throws AssertionError.
     */
    private fun <T : Any> await(what: () -> T?): T {
        repeat(300) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            what()?.takeIf { it != false }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun inviteLinkOffersTheReplyLink() {
        open("$LINK/invite?name=Acme")
        assertTrue(keyStatus is UriResult)
        assertEquals(activity.getString(R.string.main_invitation_received), status)
        activity.findViewById<View>(R.id.main_prox_view).performClick()
        // The as? cast yields null until the reply state appears, which keeps await polling.
        val reply = await { keyStatus as? TextReplyResult }
        // prepareDemandUrl gives equal results for the same name (see urlFormatRules), so
        // rebuilding it here is a valid expectation.
        assertEquals(Api.prepareDemandUrl(activity, LINK, "Acme").toString(), reply.text)
        assertEquals(reply.text, status)
    }

    @Test
    fun acceptLinkStoresTheKey() {
        // There is no profile_id here, so the key is stored as a personal key under the default
        // storage id.
        open("$LINK/accept?mobile_id=0A1B2C&name=Office")
        assertEquals(AcceptInvitation, keyStatus)
        assertEquals(activity.getString(R.string.main_invitation_accepted), status)
        val key = Api.getKey(activity, PersonalKey.DEFAULT_STORAGE_ID)!!
        assertEquals("Office" to "0A1B2C", key.name to key.mobileId)
    }

    @Test
    fun confirmedQrLinkAddsTheKeyThroughTheQrPath() {
        // use closes the server when the block ends, including when an assert fails.
        KeyIssueServer(listOf("QR-7")).use { server ->
            open("$LINK?qr=QR-7")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Nothing is stored until the dialog is confirmed.
            assertTrue(dialog.isShowing && Api.getKeys(activity).isEmpty())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val key = await { Api.getKey(activity, PersonalKey.DEFAULT_STORAGE_ID) }
            // The stored key carries exactly the id the server issued for this QR code.
            assertEquals(server.issued["QR-7"], key.mobileId)
            await { activity.viewModel.qrValidationState.value == QrValidationState.SUCCESS }
        }
    }

    @Test
    fun existingIdSaysSoAndOtherLinksChangeNothing() {
        KeyStore.save(app, PersonalKey(mobileId = "0A0B"))
        // An unknown path is ignored even though it carries a mobile_id: no status, no dialog, and
        // the stored key is unchanged.
        open("$LINK/other?name=Acme&mobile_id=0C0D")
        assertNull(keyStatus)
        assertEquals("", status)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("0A0B"), Api.getKeys(activity).map { it.mobileId })
        // The id= names a key that is already stored, so the activity reports it instead of
        // offering to add it.
        newIntent("$LINK?id=${PersonalKey.DEFAULT_STORAGE_ID}")
        assertEquals(KeyExistsState, keyStatus)
        assertEquals(activity.getString(R.string.main_key_exists), status)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun malformedInviteAndAcceptAreInvalid() {
        // An accept link without a mobile_id is rejected and stores nothing.
        open("$LINK/accept?name=Office")
        assertEquals(InvalidInvitation, keyStatus)
        assertEquals(activity.getString(R.string.main_invitation_invalid), status)
        assertTrue(Api.getKeys(activity).isEmpty())
        // An invite without a name is accepted as a link, but it turns invalid once the user taps
        // to reply.
        newIntent("$LINK/invite")
        activity.findViewById<View>(R.id.main_prox_view).performClick()
        await { keyStatus == InvalidInvitation }
    }

    @Test
    fun urlFormatRules() {
        val context = app
        val demand = Api.prepareDemandUrl(context, LINK, "Acme")
        assertEquals(demand, Api.prepareDemandUrl(context, LINK, "Acme"))
        assertTrue(demand.toString().startsWith("$LINK/demand?"))
        assertEquals("Acme", demand.getQueryParameter("name"))
        assertFalse(demand.getQueryParameter("demand_id").isNullOrEmpty())
        assertEquals(demand, Api.parseInvitationUrl(context, LINK, Uri.parse("$LINK/invite?name=Acme")))
        assertEquals(demand, Api.parseInvitationUrl(context, LINK, Uri.parse("acid://invite?name=Acme")))
        assertNull(Api.parseInvitationUrl(context, LINK, Uri.parse("$LINK/accept?name=Acme")))

        assertTrue(Api.parseAcceptUrl(context, Uri.parse("$LINK/accept?mobile_id=0A0B&profile_id=12&name=Lab")))
        val company = Api.getKey(context, CompanyKey.storageId(12)) as CompanyKey
        assertEquals(Triple(12, "Lab", "0A0B"), Triple(company.profileId, company.name, company.mobileId))
        assertTrue(Api.parseAcceptUrl(context, Uri.parse("acid://accept?mobile_id=0C0D")))
        val personal = Api.getKey(context, PersonalKey.DEFAULT_STORAGE_ID) as PersonalKey
        assertEquals(PersonalKey.DEFAULT_KEY_NAME to "0C0D", personal.name to personal.mobileId)
        // Each of these is refused: no mobile_id, a mobile_id of XYZ, a non-numeric profile_id, or
        // the invite path.
        for (bad in listOf("$LINK/accept?name=x", "$LINK/accept?mobile_id=XYZ", "$LINK/accept?mobile_id=0A0B&profile_id=x",
                "$LINK/invite?mobile_id=0A0B")) {
            assertFalse(bad, Api.parseAcceptUrl(context, Uri.parse(bad)))
        }
        // Only the two accepted links stored keys.
        assertEquals(2, Api.getKeys(context).size)
    }

    private companion object {
        const val LINK = "https://acid.example.org/link"
    }
}
