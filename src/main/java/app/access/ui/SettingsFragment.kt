/*
 * Runs a settings dialog whose switches, seek bar and text links pass user input either to
 * RequestAccessViewModel or, through SettingsDialogListener, to the hosting activity. Its views
 * also follow the view model's LiveData. onAttach binds the listener first, onCreate registers the
 * observers, and onViewCreated attaches the input handlers. Each handler and observer is a
 * property whose getter builds a new function on every read, and each is read only where it is
 * registered. Observers reach views through requireView(), which works because LiveData delivers
 * only once the fragment is started, after onViewCreated.
 */
package app.access.ui

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.DialogFragment
import app.access.model.ExtraKey
import app.access.model.RequestViaEmail
import app.access.model.SettingsDialogListener
import app.access.model.state.AccessState
import app.access.model.state.LocationAvailableState
import app.access.model.state.LocationUnavailableState
import app.access.model.state.NfcState
import app.access.model.state.ScreenOnDisabledState
import app.access.model.state.ScreenOnState
import app.access.viewmodel.DemandUrlLoader
import app.access.viewmodel.NfcStatusUpdater
import app.access.viewmodel.RequestAccessViewModel
import app.animation.callbacks.createAnimatorListener
import app.animation.callbacks.fadeIn
import app.animation.callbacks.fadeOut
import app.animation.callbacks.getViewModelOf
import app.animation.callbacks.launchInScope
import app.animation.callbacks.launchInViewModel
import app.animation.callbacks.setWidthAndHeight
import org.dorbezo.acid.R

class SettingsFragment : DialogFragment() {

    /**
     * Set in onAttach from the host context, and used by handlers to hand requests to the
     * activity.
     */
    private lateinit var dialogListener: SettingsDialogListener

    /**
     * Created on first access, which is the first observe call in onCreate.
     */
    val viewModel: RequestAccessViewModel by lazy {
        this.getViewModelOf(RequestAccessViewModel::class, null, null)
    }

    /**
     * Forwards the switch's new checked state together with the notification text, error text and
     * icon resources; the Button argument is ignored.
     */
    private val screenOnToggleHandler: (Button, Boolean) -> Unit
        get() = { _, isChecked ->
            viewModel.launchAccessToggle(
                isChecked,
                R.string.notification_text,
                R.string.notification_error_text,
                R.drawable.ic_notification
            )
        }

    /**
     * Each toggle builds a fresh NfcStatusUpdater with the new state and runs update() in a
     * coroutine started by launchInViewModel.
     */
    private val nfcToggleHandler: (Button, Boolean) -> Unit
        get() = { _, isEnabled ->
            viewModel.launchInViewModel {
                NfcStatusUpdater(
                    viewModel,
                    isEnabled
                ).update()
            }
        }

    /**
     * The seek bar's zero-based progress maps to a correction by subtracting 10, and
     * sensitivityObserver adds the 10 back. For example, bar position 15 shows and sends 5, and a
     * correction of -3 puts the bar at 7.
     */
    private val sensitivityChangeListener: SeekBar.OnSeekBarChangeListener
        get() = object : SeekBar.OnSeekBarChangeListener {
            // Last mapped value, kept so onStopTrackingTouch can send it once the drag ends.
            private var progress = 0

            // Runs for user drags and for progress set by sensitivityObserver alike, so the label
            // always shows the mapped value.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                this.progress = progress - 10
                (requireView().findViewById<TextView>(R.id.sensitivity_number_text)).text =
                    this.progress.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Only the end of a touch reaches the view model, not each intermediate step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                viewModel.setPowerCorrection(progress)
            }
        }

    /**
     * Closes the dialog, then asks the activity for a desktop key request.
     */
    private val desktopKeyRequestClickHandler: (View) -> Unit
        get() = {
            dismiss()
            dialogListener.onDesktopKeyRequest()
        }

    /**
     * Same order for the QR code request: dismiss first, then notify the activity.
     */
    private val qrCodeClickHandler: (View) -> Unit
        get() = {
            dismiss()
            dialogListener.onQrCodeRequest()
        }

    /**
     * Consumes only Enter key-down, returning true after starting the demand URL load. Every other
     * key or action, Enter key-up included, returns false, so normal typing still reaches the
     * field.
     */
    private val mailNameKeyListener: (View, Int, KeyEvent) -> Boolean
        get() = { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                var name = requireView().findViewById<EditText>(R.id.mail_name_edit)
                // The name is read now, so the coroutine loads the text as it stood at the key
                // press.
                var text = name.text.toString()
                viewModel.launchInViewModel {
                    DemandUrlLoader(viewModel, text).load()
                }
                true
            } else false
        }

    /**
     * Same load as pressing Enter in the name field, but this also dismisses the dialog.
     */
    private val mailSendClickHandler: (View) -> Unit
        get() = {
            dismiss()
            var name = requireView().findViewById<EditText>(R.id.mail_name_edit)
            var text = name.text.toString()
            viewModel.launchInViewModel {
                DemandUrlLoader(viewModel, text).load()
            }
        }

    /**
     * Toggles the send group. When the group is GONE it fades in and is set VISIBLE at the end;
     * otherwise the name field loses focus, and the group fades out and is set GONE at the end.
     */
    private val mailTextClickHandler: (View) -> Unit get() =
        {
            if (requireView().findViewById<Group>(R.id.mail_send_group).getVisibility() == View.GONE) {
                fadeIn(
                    requireView().findViewById<Group>(R.id.mail_send_group),
                    createAnimatorListener(onEnd = {
                        requireView().findViewById<Group>(R.id.mail_send_group).setVisibility(View.VISIBLE)
                    })
                )
            } else {
                requireView().findViewById<EditText>(R.id.mail_name_edit).clearFocus()
                fadeOut(
                    requireView().findViewById<Group>(R.id.mail_send_group),
                    createAnimatorListener(onEnd = {
                        requireView().findViewById<Group>(R.id.mail_send_group).setVisibility(View.GONE)
                    })
                )
            }
        }

    /**
     * ENABLE and DISABLE mirror the state on the switch. DISABLE_IN_PHONE_SETTINGS leaves the
     * switch alone and starts requestScreenOnAccess in a coroutine from launchInScope.
     */
    private val screenOnStateObserver: (ScreenOnState) -> Unit
        get() = { screenOnState ->
            when (screenOnState) {
                ScreenOnState.ENABLE -> {
                    requireView().findViewById<Switch>(R.id.screen_on_switch).isChecked = true
                }
                ScreenOnState.DISABLE -> {
                    requireView().findViewById<Switch>(R.id.screen_on_switch).isChecked = false
                }
                ScreenOnState.DISABLE_IN_PHONE_SETTINGS -> {
                    launchInScope {
                        requestScreenOnAccess()
                    }
                }
            }
        }

    private val batteryStateObserver: (AccessState) -> Unit get() =
        { accessState ->
            if (accessState is LocationAvailableState) {
                // The click listener is replaced on every available state, so it opens the latest
                // location; fadeIn gets no end listener.
                val location = accessState.batteryOptimizationActivityLocation
                (requireView().findViewById<TextView>(R.id.battery_optimization_disabling_text)).setOnClickListener(
                    BatteryOptimizationClickListener(this, location)
                )
                fadeIn(requireView().findViewById<Group>(R.id.battery_optimization_disabling_group), null)
            } else if (accessState is ScreenOnDisabledState) {
                // The group is denied with a fade and then set GONE at animation end.
                // LocationUnavailableState below hides it at once. Other states leave it unchanged.
                val listener = createAnimatorListener(onEnd = HideBatteryGroupAction(this))
                fadeOut(
                    requireView().findViewById<Group>(R.id.battery_optimization_disabling_group),
                    listener
                )
            } else if (accessState is LocationUnavailableState) {
                requireView().findViewById<Group>(R.id.battery_optimization_disabling_group).setVisibility(View.GONE)
            }
        }

    /**
     * DISABLED and ENABLED set the switch, DISABLED_IN_PHONE_SETTINGS starts requestNfcAccess, and
     * UNAVAILABLE hides both the icon and the switch; nothing in this class shows them again.
     */
    private val nfcStateObserver: (NfcState) -> Unit
        get() = { nfcState ->
            when (nfcState) {
                NfcState.DISABLED -> {
                    requireView().findViewById<Switch>(R.id.nfc_switch).isChecked = false
                }
                NfcState.ENABLED -> {
                    requireView().findViewById<Switch>(R.id.nfc_switch).isChecked = true
                }
                NfcState.DISABLED_IN_PHONE_SETTINGS -> {
                    launchInScope {
                        requestNfcAccess()
                    }
                }
                NfcState.UNAVAILABLE -> {
                    requireView().findViewById<ImageView>(R.id.nfc_image).visibility =
                        View.GONE
                    requireView().findViewById<Switch>(R.id.nfc_switch).visibility = View.GONE
                }
            }
        }

    /**
     * Receives the correction itself: the label shows it unchanged, while the bar stores it plus
     * 10.
     */
    private val sensitivityObserver: (Int) -> Unit
        get() = {
            requireView().findViewById<SeekBar>(R.id.sensitivity_seek_bar)
                .progress = it.plus(10)
            requireView().findViewById<TextView>(R.id.sensitivity_number_text).text =
                it.toString()
        }

    /**
     * Passes the customer name and the demand URL, as a string, to the activity.
     */
    private val emailRequestObserver: (RequestViaEmail) -> Unit
            get() = { requestViaEmail ->
                dialogListener.onRequestViaEmail(
                    requestViaEmail.customerName,
                    requestViaEmail.demandUrl.toString()
                )
            }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement SettingsDialogListener fails here at attach time, before
        // any handler runs.
        dialogListener = context as? SettingsDialogListener
            ?: throw IllegalStateException("Activity does not implement OnSettingDialogFragmentListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each observer takes the fragment as owner, so it stays registered until the fragment is
        // destroyed, across any recreated view.
        viewModel.accessState.observe(this, screenOnStateObserver)
        viewModel.locationState.observe(this, batteryStateObserver)
        viewModel.nfcState.observe(this, nfcStateObserver)
        viewModel.powerCorrection.observe(this, sensitivityObserver)
        viewModel.emailRequest.observe(this, emailRequestObserver)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment machinery adds the returned view to its
        // container.
        return inflater.inflate(R.layout.menu, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // When the fragment is not shown as a dialog, dialog is null and the safe calls skip
        // sizing. Otherwise the window takes the full width and only the height its content needs.
        dialog?.window?.setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The mode is stored as an ExtraKey name under the class's string form, and valueOf throws
        // for any name that is not a constant. All listener wiring below sits inside this let, so
        // it runs only when that argument is present.
        arguments?.getString(ExtraKey::class.toString())?.let {
            // Request-options mode shows only the request actions, though batteryStateObserver can
            // still fade the battery group in on a later LocationAvailableState.
            if (ExtraKey.valueOf(it) == ExtraKey.KEY_REQUEST_OPTIONS) {
                view.findViewById<Group>(R.id.common_settings_group).visibility = View.GONE
                view.findViewById<Switch>(R.id.nfc_switch).visibility = View.GONE
                view.findViewById<ImageView>(R.id.nfc_image).visibility = View.GONE
                view.findViewById<Group>(R.id.battery_optimization_disabling_group).visibility = View.GONE
                val desktopKeyRequestView = view.findViewById<TextView>(R.id.desktop_key_request_text)
                val layoutParams = desktopKeyRequestView.layoutParams as ConstraintLayout.LayoutParams
                // goneTopMargin applies when the view this text's top is constrained to is GONE,
                // so the text then starts with no top gap; assigning the params back applies the
                // change.
                layoutParams.goneTopMargin = 0
                desktopKeyRequestView.layoutParams = layoutParams
            }
            view.findViewById<Switch>(R.id.screen_on_switch).setOnCheckedChangeListener(
                CheckedChangeListenerAdapter(screenOnToggleHandler)
            )
            view.findViewById<Switch>(R.id.nfc_switch).setOnCheckedChangeListener(
                CheckedChangeListenerAdapter(nfcToggleHandler)
            )
            view.findViewById<SeekBar>(R.id.sensitivity_seek_bar)
                .setOnSeekBarChangeListener(sensitivityChangeListener)
            view.findViewById<TextView>(R.id.desktop_key_request_text)
                .setOnClickListener(
                    ClickListenerAdapter(desktopKeyRequestClickHandler)
                )
            view.findViewById<TextView>(R.id.qr_code_text).setOnClickListener(
                ClickListenerAdapter(qrCodeClickHandler)
            )
            view.findViewById<EditText>(R.id.mail_name_edit).setOnKeyListener(
                mailNameKeyListener
            )
            view.findViewById<Button>(R.id.mail_send_button).setOnClickListener(
                ClickListenerAdapter(mailSendClickHandler)
            )
            view.findViewById<TextView>(R.id.mail_text).setOnClickListener(
                ClickListenerAdapter(mailTextClickHandler)
            )
        }
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
