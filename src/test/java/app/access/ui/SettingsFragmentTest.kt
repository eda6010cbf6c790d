package app.access.ui

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.Activity
import android.app.Notification
import android.app.QueuedWork
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import app.access.model.state.ScreenOnDisabledState
import app.access.viewmodel.RequestAccessViewModel
import app.animation.callbacks.scanner
import app.key.KeyStore
import app.permission.PermissionState
import org.dorbezo.acid.R
import org.dorbezo.acid.UProxApp
import org.dorbezo.acid.core.requester.HelperActivity
import org.dorbezo.acid.main_screen.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.PersonalKey
import org.lansaria.access.screen_on.ScreenOnService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.AccessReader
import stubs.NfcReader
import java.time.Duration
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val brand = Build.BRAND

    @After
    fun reset() {
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        PermissionState.source = null
        PermissionState.pendingResult = null
        scanner = null
        Api.removeRequesterListener(app, listener)
    }

    private val results = mutableListOf<Api.RequestAccessResult>()
    private val listener = object : Api.RequestAccessListener {
        override fun started() {}
        override fun result(result: Api.RequestAccessResult) { results += result }
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun openSettings(): View {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.main_settings_button).performClick()
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("SettingsFragment") as SettingsFragment).requireView()
    }

    private fun phone(bluetooth: Boolean = true, permission: Boolean = true) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
        if (permission) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    }

    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick().also { idle() }

    /** A tap where the slider shows [value]. */
    private fun slide(view: View, value: Int) {
        val bar = view.findViewById<SeekBar>(R.id.sensitivity_seek_bar)
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (value + 10) / 20f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        }
        idle()
    }

    private fun checked(view: View, id: Int) = view.findViewById<Switch>(id).isChecked

    @Test
    fun screenOnSwitchMakesTheScreenTurningOnOpenTheDoor() {
        phone()
        KeyStore.save(app, PersonalKey(mobileId = MOBILE_ID))
        click(openSettings(), R.id.screen_on_switch)
        assertTrue(Api.isRequestAccessByScreenOnEnabled(app))
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == ScreenOnService::class.java.name }
        Robolectric.buildService(ScreenOnService::class.java, started).create().startCommand(0, 1)
        Api.addRequesterListener(app, listener)
        // no reader in range: the request fails and the error notification shows
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notices.any { it.extras.getString(Notification.EXTRA_TEXT) == app.getString(R.string.notification_error_text) })
        val reader = AccessReader(setOf(MOBILE_ID)).apply { advertise() }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(MOBILE_ID.lowercase(), reader.serve())
        assertEquals(Api.RequestAccessResult.GRANTED, results.last())
    }

    @Test
    fun nfcSwitchHandsTheDefaultKeyToTheReader() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        KeyStore.save(app, PersonalKey(mobileId = MOBILE_ID))
        val reader = NfcReader(AID)
        assertEquals(0x6985, reader.tap(app)!!.status)
        click(openSettings(), R.id.nfc_switch)
        val answer = reader.tap(app)!!
        assertEquals(0x9000, answer.status)
        assertEquals(MOBILE_ID, answer.data.joinToString("") { "%02X".format(it) })
    }

    @Test
    fun sensitivitySliderReachesTheScanThreshold() {
        val view = openSettings()
        slide(view, 6)
        assertEquals(6, Api.getPowerCorrection(app))
        phone()
        Api.requestAccess(app)
        assertEquals(10.0.pow(6 / 20.0), scanner!!.threshold, 1e-9)
    }

    @Test
    fun batteryOptimisationLinkOpensTheBrandsActivity() {
        phone()
        val target = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(target)
        var view = openSettings()
        click(view, R.id.screen_on_switch)
        // Robolectric's brand is not in battery_optimization_devices: no link
        assertEquals(View.GONE, view.findViewById<View>(R.id.battery_optimization_disabling_text).visibility)
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "HUAWEI")
        view = openSettings()
        val link = view.findViewById<View>(R.id.battery_optimization_disabling_text)
        assertEquals(View.VISIBLE, link.visibility)
        link.performClick()
        assertEquals(target, shadowOf(app).nextStartedActivity.component)
        click(view, R.id.screen_on_switch)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, link.visibility)
        // a new screen with screen-on off tells the same as the switch did, not that there is no link
        assertEquals(ScreenOnDisabledState, RequestAccessViewModel(app).locationState.value)
    }

    @Test
    fun emailIntentCarriesTheNameAndTheDemandLink() {
        val view = openSettings()
        click(view, R.id.mail_text)
        view.findViewById<EditText>(R.id.mail_name_edit).setText("Ann Lee")
        click(view, R.id.mail_send_button)
        val mail = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("Ann Lee"))
        val link = android.net.Uri.parse(mail.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Ann Lee", link.getQueryParameter("name"))
        assertTrue(link.toString().startsWith(app.getString(R.string.indexing_link) + "/demand?demand_id="))
    }

    @Test
    fun settingsSurviveARestartOfTheApp() {
        phone()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        var view = openSettings()
        click(view, R.id.screen_on_switch)
        click(view, R.id.nfc_switch)
        slide(view, -4)
        // a new process reads the settings from storage; a new Application starts
        QueuedWork.waitToFinish()
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null)
        val restarted = UProxApp()
        ReflectionHelpers.callInstanceMethod<Unit>(restarted, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        view = openSettings()
        assertTrue(checked(view, R.id.screen_on_switch))
        assertTrue(checked(view, R.id.nfc_switch))
        assertEquals(6, view.findViewById<SeekBar>(R.id.sensitivity_seek_bar).progress)
    }

    @Test
    fun screenOnWithoutBluetoothIsLeftToPhoneSettings() {
        phone(bluetooth = false)
        val view = openSettings()
        click(view, R.id.screen_on_switch)
        assertFalse(Api.isRequestAccessByScreenOnEnabled(app))
        val helper = Robolectric.buildActivity(HelperActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idle()
        val enable = shadowOf(helper.get()).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.action)
        shadowOf(helper.get()).receiveResult(enable.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(checked(view, R.id.screen_on_switch))
        assertFalse(Api.isRequestAccessByScreenOnEnabled(app))
    }

    @Test
    fun screenOnAsksForTheLocationPermission() {
        phone(permission = false)
        val view = openSettings()
        fun ask(answer: (HelperActivity, ShadowActivity.PermissionsRequest) -> Unit) {
            click(view, R.id.screen_on_switch)
            val helper = Robolectric.buildActivity(HelperActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            idle()
            val asked = shadowOf(helper.get()).lastRequestedPermission
            assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
            answer(helper.get(), asked)
            idle()
            assertTrue(helper.get().isFinishing)
        }
        // an interrupted dialog answers with empty arrays: the request ends as refused
        ask { helper, asked -> helper.onRequestPermissionsResult(asked.requestCode, arrayOf(), intArrayOf()) }
        assertFalse(checked(view, R.id.screen_on_switch))
        ask { helper, asked ->
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            helper.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertTrue(checked(view, R.id.screen_on_switch))
        assertTrue(Api.isRequestAccessByScreenOnEnabled(app))
    }

    @Test
    fun nfcControlsFollowThePhone() {
        var view = openSettings()
        assertEquals(View.GONE, view.findViewById<View>(R.id.nfc_switch).visibility)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        view = openSettings()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.nfc_switch).visibility)
        click(view, R.id.nfc_switch)
        assertFalse(Api.isRequestAccessViaNFCEnabled(app))
        assertEquals(HelperActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private companion object {
        const val AID = "F0010203040506"
        const val MOBILE_ID = "0102030405060708AA"
    }
}
