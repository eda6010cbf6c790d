/*
 * Drives the main screen from the LiveData streams of a KeyViewModel. Each observer turns a state
 * into button text and ring colour, a status message, a scan fragment or a dialog, and often
 * rebinds the button's click handler, so a tap does what the last such state set. Taps, deep links
 * and results from the wallet and scan screens become action objects run against the view model,
 * and the resulting states come back through the same observers. keyLabel holds the idle text, so
 * resetToIdle can put it back on the button after a message or an access result.
 */
package org.dorbezo.acid.main_screen.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.access.model.ExtraKey
import app.access.model.SettingsDialogListener
import app.access.ui.SettingsFragment
import app.barcode.AcceptInvitation
import app.barcode.BluetoothStartedState
import app.barcode.CameraReadyState
import app.barcode.CameraUnavailableState
import app.barcode.DetectionsEvent
import app.barcode.HuaweiUnsupportedState
import app.barcode.InvalidInvitation
import app.barcode.KeyAvailabilityState
import app.barcode.KeyCheckingState
import app.barcode.KeyExistsState
import app.barcode.KeyNotFound
import app.barcode.RequestGrantedState
import app.barcode.RequestAcceptedState
import app.barcode.RequestStartedState
import app.barcode.RequestDeniedState
import app.barcode.NoKeysState
import app.barcode.PlayServicesState
import app.barcode.QrStringResult
import app.barcode.QrValidationState
import app.barcode.ReadyState
import app.barcode.ScanEventBase
import app.barcode.ScanOutcomeBase
import app.barcode.ScanResultBase
import app.barcode.ScanStarted
import app.barcode.ScanStateBase
import app.barcode.ScannerResetState
import app.barcode.SelectedKeyState
import app.barcode.ServicesUnavailableState
import app.barcode.TextReplyResult
import app.barcode.UriResult
import app.dialog.DialogConfirmListener
import app.dialog.MainActivityClickListener
import app.dialog.NoOpClickLambda
import app.dialog.NoopAnimation
import app.dialog.ProcessUriLambda
import app.dialog.RequestOptionsLambda
import app.dialog.ScanFlowController
import app.dialog.ScanFragment
import app.dialog.RefreshKeyStateLambda
import app.dialog.delayedRestart
import app.dialog.gatePermission
import app.invite.actions.CheckKeysAction
import app.invite.actions.DeepLinkHandler
import app.invite.actions.KeyViewModel
import app.invite.actions.ProcessScanResultAction
import app.invite.actions.RequestCameraPermissionAction
import app.invite.actions.RequestPermissionAction
import app.invite.actions.SetKeyAction
import com.huawei.hms.ml.scan.HmsScan
import kotlinx.coroutines.launch
import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.view.WalletActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.TimeKey

/**
 * The launcher: a round button that requests access with the default key, a status line, and the
 * settings, wallet and scan screens.
 */
class MainActivity : AppCompatActivity(), SettingsDialogListener, ScanFlowController {

    /**
     * Supplied by Koin and created lazily on first access, which happens in onCreate when the
     * observers are registered.
     */
    val viewModel: KeyViewModel by viewModel()

    /**
     * The ScanFlowController members use this activity as their context.
     */
    override val hostContext: Context
        get() = this

    private lateinit var proxView: UProxView
    private lateinit var statusText: TextView

    /**
     * What the idle button shows: the default key's title or why there is none.
     */
    private var keyLabel: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        proxView = findViewById(R.id.main_prox_view)
        statusText = findViewById(R.id.main_status_text)
        // The settings button always opens the dialog with ExtraKey.KEY_SETTINGS as its argument.
        findViewById<View>(R.id.main_settings_button).setOnClickListener { openSettingsFragment(ExtraKey.KEY_SETTINGS) }
        findViewById<View>(R.id.main_wallet_button).setOnClickListener { openWallet() }

        // Observers are tied to this activity's lifecycle, so states arrive only while it is at
        // least started.
        viewModel.keyScreenState.observe(this, ::showKeyState)
        viewModel.accessState.observe(this, ::showAccessState)
        viewModel.requestResultState.observe(this) { state ->
            if (state == BluetoothStartedState.STARTED) UProxView.startSpinning(proxView)
            // The message is the array entry at the state's ordinal, so main_request_results must
            // hold one string per constant in enum order. Only STARTED also spins the button.
            showMessage(resources.getStringArray(R.array.main_request_results)[state.ordinal])
        }
        viewModel.scannerState.observe(this, ::showScannerState)
        viewModel.qrValidationState.observe(this) { state ->
            if (state == QrValidationState.VALID) UProxView.startSpinning(proxView)
            // Uses the same ordinal lookup in main_qr_results, and a VALID code also starts the
            // spin.
            showMessage(resources.getStringArray(R.array.main_qr_results)[state.ordinal])
        }
        viewModel.keyStatusState.observe(this, ::showKeyStatus)
        // gatePermission suspends inside lifecycleScope, so it is cancelled if the activity is
        // destroyed first.
        viewModel.permissionRequestState.observe(this) { request ->
            lifecycleScope.launch { gatePermission(this@MainActivity, request) }
        }
        // The emitted value is ignored, and each emission shows the same phone-time message.
        viewModel.timeKeyState.observe(this) { showMessage(getString(R.string.main_phone_time_invalid)) }

        // Deep links are read here from the launch intent and from later intents in onNewIntent.
        handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the newest intent afterwards.
        setIntent(intent)
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Keys are re-checked on every resume, including a return from the wallet.
        CheckKeysAction(viewModel).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are dropped for every request code.
        if (resultCode != RESULT_OK) return
        if (requestCode == REQUEST_WALLET) {
            // The wallet returns the chosen key's id under CHOSEN_KEY_ID, and a missing extra does
            // nothing.
            data?.getStringExtra("CHOSEN_KEY_ID")?.let { SetKeyAction(viewModel, it).execute() }
        } else {
            // Any other request code, REQUEST_PLAY_SERVICES included, is read as a scan result.
            // Without an HmsScan extra, nothing runs.
            data?.getParcelableExtra<HmsScan>(HMS_SCAN_RESULT)?.let { ProcessScanResultAction(viewModel, it).execute() }
        }
    }

    /**
     * Back to the idle button: no blinking, gray ring, the key's title, and a tap requests access
     * (or, with no keys, opens the request options).
     */
    fun resetToIdle() {
        // Stops the endless animation that blink starts.
        proxView.clearAnimation()
        proxView.setStrokeColor(R.color.gray)
        proxView.setBackground(android.R.color.transparent)
        proxView.text = keyLabel
        // The tap target follows the current key screen state, not keyLabel.
        proxView.setOnClickListener(
            if (viewModel.keyScreenState.value == NoKeysState) RequestOptionsLambda(this) else MainActivityClickListener(this)
        )
    }

    fun openSettingsFragment(key: ExtraKey) {
        SettingsFragment().apply {
            // The argument's key is the string form of ExtraKey's KClass and its value is the
            // constant's name, so the fragment must build the same key to read it.
            arguments = Bundle().apply { putString(ExtraKey::class.toString(), key.name) }
        }.show(supportFragmentManager, SettingsFragment::class.java.simpleName)
    }

    override fun onDesktopKeyRequest() {
        RequestPermissionAction(viewModel, false).execute()
    }

    override fun onQrCodeRequest() {
        RequestCameraPermissionAction(viewModel).execute()
    }

    override fun onRequestViaEmail(customerName: String, demandUrl: String) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps and leaves the
        // recipient empty.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.main_mail_subject, customerName))
            .putExtra(Intent.EXTRA_TEXT, demandUrl)
        startActivity(Intent.createChooser(mail, null))
    }

    private fun openWallet() {
        // The result comes back in onActivityResult under REQUEST_WALLET.
        startActivityForResult(Intent(this, WalletActivity::class.java), REQUEST_WALLET)
    }

    private fun handleDeepLink(intent: Intent?) {
        lifecycleScope.launch {
            // Any Exception from the handler is logged and dropped, so a link that fails does not
            // crash the activity.
            try {
                DeepLinkHandler(viewModel, intent).handle()
            } catch (e: Exception) {
                Log.w(TAG, "Deep link not handled", e)
            }
        }
    }

    /**
     * A message on the status line; a tap on the button then refreshes the key screen.
     */
    private fun showMessage(text: CharSequence) {
        statusText.text = text
        // The message stays until the next tap, which refreshes the key state.
        proxView.setOnClickListener(RefreshKeyStateLambda(this))
    }

    private fun showKeyState(state: ScanOutcomeBase) {
        when (state) {
            is SelectedKeyState -> {
                // keyLabel must be set before resetToIdle, which copies it onto the button. A null
                // key shows the not-set text.
                keyLabel = state.key?.let { keyTitle(it) } ?: getString(R.string.default_key_is_not_set)
                resetToIdle()
            }
            NoKeysState -> {
                keyLabel = getString(R.string.title_no_key)
                resetToIdle()
            }
            // The key the user picks in the wallet comes back through onActivityResult.
            KeyNotFound -> openWallet()
        }
    }

    private fun keyTitle(key: Key): String = when {
        // A name that differs from defaultKeyName wins. Otherwise the key's type decides, checked
        // in this order. For example, an unrenamed CompanyKey with profileId 42 shows company_key
        // formatted with 42.
        key.name != key.defaultKeyName -> key.name
        key is TimeKey -> getString(R.string.time_key)
        key is NetworkKey -> getString(R.string.network_key)
        key is EncryptedKey -> getString(R.string.encrypted_key)
        key is CompanyKey -> getString(R.string.company_key, key.profileId.toString())
        else -> getString(R.string.personal_key)
    }

    /**
     * One state for each Api.RequestAccessResult (see RequestAccessListenerImpl): accepted,
     * granted and denied are shown in colour, the errors blink; either way the idle
     * button returns after a while.
     */
    private fun showAccessState(state: ScanEventBase) {
        when (state) {
            RequestStartedState -> {
                // While a request runs, the button spins and ignores taps. The early return skips
                // delayedRestart, so the button waits for the next access state.
                UProxView.startSpinning(proxView)
                proxView.setOnClickListener(NoOpClickLambda)
                return
            }
            RequestAcceptedState -> showAccessResult(R.string.title_accepted, R.color.bluetooth_blue)
            RequestGrantedState -> showAccessResult(R.string.title_allowed, R.color.green)
            RequestDeniedState -> showAccessResult(R.string.title_denied, R.color.red)
            is KeyAvailabilityState -> blink(if (state.available) R.string.title_error else R.string.default_key_is_not_set)
            else -> blink(R.string.title_error)
        }
        // Launched in lifecycleScope with RESTART_DELAY_MS, so it is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch { delayedRestart(this@MainActivity, RESTART_DELAY_MS) }
    }

    private fun showAccessResult(textId: Int, colorId: Int) {
        proxView.text = getString(textId)
        // Only the text and ring colour change, and the click handler bound before stays in place.
        proxView.setStrokeColor(colorId)
    }

    private fun blink(textId: Int) {
        showAccessResult(textId, R.color.gray)
        // Repeats every BLINK_MS with no end, with proxView as its listener, until resetToIdle
        // calls clearAnimation.
        proxView.startAnimation(NoopAnimation().apply {
            duration = BLINK_MS
            repeatCount = Animation.INFINITE
            setAnimationListener(proxView)
        })
    }

    private fun showScannerState(state: ScanStateBase) {
        when (state) {
            // replace drops whatever fragment the container held and adds a new ScanFragment under
            // its tag.
            ReadyState -> supportFragmentManager.beginTransaction()
                .replace(R.id.main_scan_container, ScanFragment(), ScanFragment.TAG).commit()
            // Both states remove the scan fragment found by its tag, and nothing happens when none
            // is shown.
            ScannerResetState, ScanStarted -> supportFragmentManager.findFragmentByTag(ScanFragment.TAG)?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            is PlayServicesState -> state.api.getErrorDialog(this, state.code, REQUEST_PLAY_SERVICES)?.show()
            ServicesUnavailableState -> showMessage(getString(R.string.main_no_internet))
            HuaweiUnsupportedState -> showMessage(getString(R.string.main_scanner_unsupported))
            CameraUnavailableState -> showMessage(getString(R.string.main_camera_unavailable))
            is CameraReadyState, is DetectionsEvent -> {}
        }
    }

    private fun showKeyStatus(state: ScanResultBase) {
        // A scanned string asks for confirmation. The positive button passes the value to
        // DialogConfirmListener, and the negative one only dismisses.
        when (state) {
            is QrStringResult -> AlertDialog.Builder(this)
                .setTitle(R.string.main_confirm_key_request)
                .setPositiveButton(R.string.main_request, DialogConfirmListener(this, state.value))
                .setNegativeButton(R.string.title_cancel, null)
                .show()
            is UriResult -> {
                showMessage(getString(R.string.main_invitation_received))
                // Set after showMessage, which binds RefreshKeyStateLambda, so this order makes
                // the next tap process the invitation URI instead.
                proxView.setOnClickListener(ProcessUriLambda(this, state.uri))
            }
            KeyCheckingState -> showMessage(getString(R.string.main_key_checking))
            KeyExistsState -> showMessage(getString(R.string.main_key_exists))
            AcceptInvitation -> showMessage(getString(R.string.main_invitation_accepted))
            InvalidInvitation -> showMessage(getString(R.string.main_invitation_invalid))
            is TextReplyResult -> showMessage(state.text)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * The request codes must differ so onActivityResult can tell the wallet result from the
         * rest.
         */
        private const val REQUEST_WALLET = 10
        private const val REQUEST_PLAY_SERVICES = 11
        /**
         * Delay in milliseconds passed to delayedRestart after an access result.
         */
        private const val RESTART_DELAY_MS = 2000L
        /**
         * Length in milliseconds of one blink cycle.
         */
        private const val BLINK_MS = 500L

        /**
         * The extra under which Huawei's scan kit returns its HmsScan.
         */
        private const val HMS_SCAN_RESULT = "SCAN_RESULT"
    }
}
