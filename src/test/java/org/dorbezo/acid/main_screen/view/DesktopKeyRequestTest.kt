/*
 * Robolectric tests of the desktop key request: MainActivity scans for a stub KeyIssuingReader
 * over Bluetooth, sends it a request and stores the key that comes back. setUp turns Bluetooth,
 * GPS and fine location on, so a request gets as far as the scan. tearDown clears the static state
 * that ScanManager, BleScanner and PermissionState keep between tests. scanned() steps the clock
 * through the scan and returns the status line, which shown() maps from a BluetoothStartedState.
 * The last two tests drive MobileIdTransport and KeyRequester directly, without the UI.
 */
package org.dorbezo.acid.main_screen.view

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.access.demand.DemandResponse
import app.access.demand.DemandSuccess
import app.barcode.BluetoothStartedState
import app.key.KeyStore
import app.mobileid.bluetooth.BleScanner
import app.permission.PermissionState
import app.scan.bluetooth.MobileIdTransport
import app.scan.bluetooth.ScanManager
import app.scan.timeout.KeyRequester
import app.util.HexUtils
import app.wallet.keys.WalletAdapter
import java.time.Duration
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.dorbezo.acid.R
import org.dorbezo.acid.core.requester.HelperActivity
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView
import org.dorbezo.acid.keys_settings.view.WalletActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.Api.RequestKeyResult
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyJavaBridge
import org.lansaria.bluetooth.Transport
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.KeyIssuingReader

@RunWith(RobolectricTestRunner::class)
class DesktopKeyRequestTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set by start(); tests that use it must call start() first.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        ScanManager.Holder.DEFAULT.handler = null
        BleScanner.Holder.INSTANCE.stop()
        BleScanner.Holder.INSTANCE.callback = null
        PermissionState.source = null
        PermissionState.pendingResult = null
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it; idle() }
    private fun status() = activity.findViewById<TextView>(R.id.main_status_text).text.toString()
    /**
     * The string array is indexed by the enum's ordinal, so the array must list its texts in the
     * enum's order.
     */
    private fun shown(state: BluetoothStartedState) = activity.resources.getStringArray(R.array.main_request_results)[state.ordinal]

    /** Waits out the 1600 ms scan and the GATT exchange; gives the status line. Frames are paused so the endless spinner does not move the clock. */
    private fun scanned(): String {
        ShadowChoreographer.setPaused(true)
        idle()
        // The status is still STARTED at time 0 and at 1500 ms. The next 200 ms takes the clock to
        // 1700 ms, past the 1600 ms scan.
        assertEquals(shown(BluetoothStartedState.STARTED), status())
        idle(1500)
        assertEquals(shown(BluetoothStartedState.STARTED), status())
        idle(200)
        ShadowChoreographer.setPaused(false)
        return status()
    }

    @Test
    fun desktopKeyRequestStoresTheReadersKeyAndAgainFindsItThere() {
        // stock = 2 lets the reader issue a key more than once.
        val reader = KeyIssuingReader("DESKe-12", "00:11:22:33:44:01", stock = 2)
        start()
        activity.findViewById<View>(R.id.main_prox_view).performClick()
        idle()
        val settings = activity.supportFragmentManager.findFragmentByTag("SettingsFragment") as DialogFragment
        settings.dialog!!.findViewById<View>(R.id.desktop_key_request_text).performClick()
        assertEquals(shown(BluetoothStartedState.SUCCESS), scanned())
        val key = Api.getKeys(app).single() as EncryptedKey
        // The first request is the bare prefix "0c", since no key is held; this matches
        // request(null) in the transport test.
        assertEquals(listOf("0c"), reader.requests)
        assertEquals(reader.issued.single(), KeyJavaBridge(key).mobileId)

        activity.findViewById<View>(R.id.main_wallet_button).performClick()
        val wallet = Robolectric.buildActivity(WalletActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        // The wallet lists exactly the newly stored key.
        assertEquals(listOf(key.id), (wallet.findViewById<CardStackView>(R.id.wallet_view).adapter as WalletAdapter).items.map { it.id })

        activity.onDesktopKeyRequest()
        assertEquals(shown(BluetoothStartedState.ALREADY_EXIST), scanned())
        // The second request carries the key already held. The reader answers ALREADY_EXIST and no
        // second key is stored.
        assertEquals("0c" + reader.issued.single(), reader.requests[1])
        assertEquals(1, Api.getKeys(app).size)
    }

    @Test
    fun noReaderInRangeEmptyReaderAndTheClosestReaderDecide() {
        // At rssi -70 this reader is never sent a request, and the result is UNKNOWN.
        val far = KeyIssuingReader("FARRn", "00:11:22:33:44:02", stock = 5, rssi = -70)
        start()
        activity.onDesktopKeyRequest()
        assertEquals(shown(BluetoothStartedState.UNKNOWN), scanned())

        val empty = KeyIssuingReader("EMPTn", "00:11:22:33:44:03", stock = 0, rssi = -66)
        // Every reader stays in range, so each request goes to the reader with the strongest
        // signal (-66, then -62), as the request lists below show.
        activity.onDesktopKeyRequest()
        assertEquals(shown(BluetoothStartedState.NO_KEY_LEFT), scanned())

        val noMastercard = KeyIssuingReader("MASTe", "00:11:22:33:44:04", stock = 5, rssi = -62, hasMastercard = false)
        activity.onDesktopKeyRequest()
        assertEquals(shown(BluetoothStartedState.NO_MASTERCARD), scanned())
        assertEquals(listOf<String>(), far.requests)
        assertEquals(listOf("0c"), empty.requests)
        assertEquals(listOf("0c"), noMastercard.requests)
        assertEquals(0, Api.getKeys(app).size)
    }

    @Test
    fun bluetoothOffAsksToTurnItOnAndSendsNothingWhenRefused() {
        val reader = KeyIssuingReader("DESKe", "00:11:22:33:44:05", stock = 1)
        // With Bluetooth off, the request opens HelperActivity, which asks the system to turn
        // Bluetooth on.
        shadowOf(adapter).setEnabled(false)
        start()
        activity.onDesktopKeyRequest()
        idle()
        val helper = Robolectric.buildActivity(HelperActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        val ask = shadowOf(helper).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        // Refusing the system prompt makes the helper finish; no result is set and the reader gets
        // nothing.
        shadowOf(helper).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        idle(2000)
        assertEquals(true, helper.isFinishing)
        assertNull(activity.viewModel.requestResultState.value)
        assertEquals(listOf<String>(), reader.requests)
    }

    @Test
    fun transportBuildsRequestsAndReadsFaultReplies() {
        val host = object : MobileIdTransport.Host {}
        // The request is "0c" followed by the id padded or cut to 9 bytes: "0102" gains 7 zero
        // bytes, and a 10-byte id loses its last byte.
        fun request(id: String?) = HexUtils.bytesToHex(MobileIdTransport(host, id).buildRequest(Transport.RequestContext()))
        assertEquals("0c", request(null))
        assertEquals("0c0102030405060708aa", request("0102030405060708aa"))
        assertEquals("0c010200000000000000", request("0102"))
        assertEquals("0c0102030405060708aa", request("0102030405060708aabb"))
        val transport = MobileIdTransport(host, null)
        // Returns the fault code read from the reply, or null when parseResponse gives none.
        fun fault(vararg reply: Int) = transport.parseResponse(ByteArray(reply.size) { reply[it].toByte() })?.code
        assertEquals(9, fault(0x0D, 0x00))
        assertEquals(10, fault(0x0D, 0x03))
        assertEquals(6, fault(0x0D, 0x01))
        assertEquals(6, fault(0x0C, 1, 2, 3, 4, 5, 6, 7, 8, 2))
    }

    @Test
    fun keyRequesterRejectsWithoutAKeyAndRefusesOnlyTheKindHeld() {
        var response: DemandResponse? = null
        // The continuation stores each DemandResponse, so result() can read back what onResult
        // produced.
        val callback = KeyRequester.KeyRequestCallback(Continuation(EmptyCoroutineContext) { response = it.getOrThrow() }, KeyRequester(app), false)
        fun result(prefix: String, id: String?, code: Int?): RequestKeyResult {
            callback.onResult(prefix, id, code?.let { Transport.Fault(it) })
            return response!!.result
        }
        // Without an id the request is rejected, whether or not a fault came back.
        assertEquals(RequestKeyResult.REJECTED, result("N", null, 1))
        assertEquals(RequestKeyResult.REJECTED, result("N", null, null))
        KeyStore.save(app, EncryptedKey(mobileId = "0102030405060708aa"))
        // An EncryptedKey is held, so prefix "E" gives ALREADY_EXIST while prefix "N" succeeds and
        // carries its prefix in DemandSuccess.
        assertEquals(RequestKeyResult.ALREADY_EXIST, result("E", "1112131415161718aa", null))
        assertEquals(RequestKeyResult.SUCCESS, result("N", "1112131415161718aa", null))
        assertEquals("N", (response as DemandSuccess).keyPrefix)
        // a request while a scan is running fails at once instead of waiting for ever
        ScanManager.Holder.DEFAULT.handler = ScanManager.ScanHandler(app, listOf<Key>(), callback)
        response = null
        // The response is checked straight after startCoroutine with no idling, so fetch must
        // finish without suspending.
        suspend { KeyRequester(app).fetch(false) }.startCoroutine(Continuation(EmptyCoroutineContext) { response = it.getOrThrow() })
        assertEquals(RequestKeyResult.REJECTED, response?.result)
    }
}
