/*
 * Tests the main screen's access button and the parts beneath it in Robolectric. A stub reader
 * advertises and answers, the button text is checked after each step, and the main looper is moved
 * by hand so that timeouts can be measured in virtual milliseconds. setUp grants the location and
 * Bluetooth permissions and turns on GPS and the adapter before any test builds the activity. The
 * last five tests call the frame guard, key resolver, access request parser and access point
 * service directly, without tapping the button.
 */
package org.dorbezo.acid.main_screen.view

import android.Manifest.permission.*
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.fragment.app.DialogFragment
import app.access.demand.DemandCallback
import app.access.model.ExtraKey
import app.access.point.AccessPointService
import app.access.resolver.MobileIdResolver
import app.bluetooth.link.SessionGuard
import app.bluetooth.link.protocol.AccessRequest
import app.invite.actions.RequestAccessListenerImpl
import app.key.KeyStore
import app.scan.timeout.Session
import app.scan.timeout.Session.AuthStatus.*
import app.util.Checksum
import app.util.HexUtils
import java.time.Duration
import org.dorbezo.acid.R
import org.dorbezo.acid.core.requester.HelperActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.PersonalKey
import org.lansaria.bluetooth.Transport
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AccessReader

@RunWith(RobolectricTestRunner::class)
class MainScreenAccessTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Mobile id of the saved personal key. The stub readers are given this value to grant or deny,
     * and serve() returns the id it was asked for, so the tests compare against it.
     */
    private val id = "0102030405060708aa"
    private lateinit var screen: ActivityController<MainActivity>
    /**
     * A getter, so every use looks up the view in the activity that start() built most recently.
     */
    private val button get() = screen.get().findViewById<UProxView>(R.id.main_prox_view)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun tearDown() {
        // screen is only assigned in start(). The check keeps teardown from throwing in tests that
        // never build the activity.
        if (::screen.isInitialized) screen.pause().stop().destroy()
        // Clears the key chosen for requests, so a choice made in one test does not carry into the
        // next.
        Api.setKeyForRequest(null)
    }

    private fun saveKey() = KeyStore.save(app, PersonalKey(mobileId = id, name = "Door", isDefault = true), false)

    private fun start(withKey: Boolean = true) {
        // The key is saved before the activity is built, so the first screen already shows its
        // name.
        if (withKey) saveKey()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs the tasks posted during setup without moving the clock.
        idle(0)
    }

    /**
     * Moves the main looper's clock forward by ms and runs everything due by then. Every timing
     * assertion here depends on this rather than on real time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(id: Int) = app.getString(id)

    @Test
    fun tapWithKnownKeyIsGrantedThenIdle() {
        start()
        val reader = AccessReader(setOf(id)).apply { advertise() }
        assertEquals("Door", button.text.toString())
        button.performClick()
        assertTrue(button.spinning)
        assertEquals(id, reader.serve())
        assertEquals(text(R.string.title_allowed), button.text.toString())
        // The result stays on the button for a while. 2000 ms later the button shows the key name
        // again.
        idle(2000)
        assertEquals("Door", button.text.toString())
    }

    @Test
    fun noReaderIsAnErrorAfterTheScanTimeAndAnUnknownKeyIsDenied() {
        start()
        button.performClick()
        // At 4900 ms the scan is still running. After 200 ms more (5100 in all) it shows the
        // error, so the scan timeout falls between those two points.
        idle(4900)
        assertEquals("Door", button.text.toString())
        idle(200)
        assertEquals(text(R.string.title_error), button.text.toString())
        idle(2000)
        val reader = AccessReader(emptySet(), deniedIds = setOf(id)).apply { advertise() }
        button.performClick()
        assertEquals(id, reader.serve())
        assertEquals(text(R.string.title_denied), button.text.toString())
    }

    @Test
    fun everyResultShowsItsText() {
        start()
        val listener = RequestAccessListenerImpl(screen.get().viewModel)
        // Feeds every RequestAccessResult value, in declaration order, to the listener and reads
        // the button right after each one. The expected list pins exactly six values: three
        // errors, then accepted, allowed and denied.
        val shown = Api.RequestAccessResult.values().map { listener.result(it); button.text.toString() }
        val error = R.string.title_error
        assertEquals(listOf(error, error, error, R.string.title_accepted, R.string.title_allowed, R.string.title_denied).map(::text), shown)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndRefusedSendsNothing() {
        start()
        // Bluetooth is switched off after start, so it is the tap, not the launch, that finds it
        // off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        button.performClick()
        idle(0)
        // The main screen first opens HelperActivity. The helper, in turn, asks the system to
        // enable Bluetooth.
        val gate = shadowOf(screen.get()).nextStartedActivity
        assertEquals(HelperActivity::class.java.name, gate.component!!.className)
        val helper = Robolectric.buildActivity(HelperActivity::class.java, gate).setup().get()
        idle(0)
        val ask = shadowOf(helper).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        // The user refuses the enable request.
        shadowOf(helper).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        // Runs longer than the scan timeout measured above. No access state appears, and the
        // button keeps the key name.
        idle(6000)
        assertTrue(helper.isFinishing)
        assertNull(screen.get().viewModel.accessState.value)
        assertEquals("Door", button.text.toString())
    }

    @Test
    fun noKeysLeadsToAddingAKey() {
        start(withKey = false)
        assertEquals(text(R.string.title_no_key), button.text.toString())
        button.performClick()
        idle(0)
        // single() fails unless exactly one fragment is shown. Its arguments, keyed by the
        // ExtraKey class string, must name KEY_REQUEST_OPTIONS.
        val options = screen.get().supportFragmentManager.fragments.single() as DialogFragment
        assertEquals(ExtraKey.KEY_REQUEST_OPTIONS.name, options.requireArguments().getString(ExtraKey::class.toString()))
    }

    @Test
    fun framesRoundTripAndCorruptOnesAreDropped() {
        val got = mutableListOf<String>()
        val guard = SessionGuard()
        // The channel is built around guard. Its listener collects, as hex, each payload that
        // guard.feed delivers.
        Transport.Channel(null, guard, SessionGuard.DEFAULT_SETTINGS).listener = object : Transport.EventListener {
            override fun onFault(fault: Transport.Fault) {}
            override fun onConnected() {}
            override fun onData(data: ByteArray) { got += HexUtils.bytesToHex(data) }
        }
        val a = guard.encode(byteArrayOf(1, 2, 3))
        val b = guard.encode(ByteArray(13) { it.toByte() })
        // A copy of frame a with byte 5 raised by one, so its check no longer holds.
        val badCrc = a.copyOf().also { it[5] = (it[5] + 1).toByte() }
        val zeros = byteArrayOf(0xbe.toByte()) + ByteArray(16)
        // A stray byte, then the corrupted frame, then a marker byte with sixteen zeros and their
        // Dallas checksum. None of this may deliver data, since only a and b reach got.
        guard.feed(byteArrayOf(7) + badCrc + zeros + Checksum.Dallas.compute(zeros, 0, 16).toByte())
        // Frame a is split after byte 7 across two feeds, and b follows in the same call as a's
        // tail. The guard must therefore hold partial frames and also split frames that arrive
        // together. The range 7 to 18 assumes a is 18 bytes.
        guard.feed(a.copyOfRange(0, 7))
        guard.feed(a.copyOfRange(7, 18) + b)
        assertEquals(listOf("010203", "000102030405060708090a0b0c"), got)
    }

    @Test
    fun resolverTakesTheRequestedKeyElseTheDefaultOneTheReaderTakes() {
        KeyStore.save(app, PersonalKey(mobileId = id), false)
        val net = "1112131415161718"
        KeyStore.save(app, NetworkKey(mobileId = net, isDefault = true), false)
        // Builds a Session whose feature flag bits are those given and asks the resolver which
        // mobile id to use.
        fun pick(vararg bits: Int) = MobileIdResolver.instance.resolveMobileId(app,
            Session(Session.FeatureFlags().apply { bits.forEach { this.bits.set(it) } }))
        // With no key requested, the default network key is returned for bits 0 and 1 but not for
        // bit 0 alone. Requesting "personal" returns the personal key for bit 0 and nothing for
        // bit 1. The unknown name "gone" falls back to the default key for bit 1.
        assertEquals(net, pick(0, 1))
        assertNull(pick(0))
        Api.setKeyForRequest("personal")
        assertEquals(id, pick(0))
        assertNull(pick(1))
        Api.setKeyForRequest("gone")
        assertEquals(net, pick(1))
    }

    @Test
    fun readerAnswersMapToResults() {
        saveKey()
        fun ask(hello: String, status: String = ""): Any? {
            var got: Any? = null
            val request = AccessRequest({ got = it }, app)
            // The return inside let leaves ask itself. A hello that onData answers with a value
            // therefore yields that value's code, which is 6 for the last case, instead of a
            // status.
            request.onData(HexUtils.hexToBytes(hello))?.let { return it.code }
            // Only when encode gives a frame is the status fed back. The callback's status becomes
            // the result, and it stays null if the callback never fires.
            request.encode(SessionGuard.DEFAULT_SETTINGS)?.let { request.onData(HexUtils.hexToBytes(status)) }
            return got
        }
        assertEquals(listOf(GRANTED, DENIED, ACCEPTED, UNIDENTIFIED, UNKNOWN, EMPTY, 6),
            listOf("17000001", "17123404", "0400000000000001", "0400000000000004", "17000002")
                .map { ask("0512340100", it) } + ask("0512340400") + ask("0612340100"))
    }

    @Test
    fun aFarReaderCountsOnlyWithPowerCorrectionAndASilentOneTimesOut() {
        saveKey()
        val reader = AccessReader(emptySet()).apply { advertise(-75) }
        val events = mutableListOf<String>()
        var start = 0L
        // Each event is recorded with its time since the latest started(), so the second request's
        // times count from its own start.
        fun note(event: Any) { events += "$event ${SystemClock.uptimeMillis() - start}" }
        val callback = object : DemandCallback {
            override fun started() { start = SystemClock.uptimeMillis() }
            override fun found() = note("found")
            override fun result(status: Session.AuthStatus) = note(status)
        }
        AccessPointService(app).request(callback)
        // Covers the 5000 ms after which the first request, without power correction, ends UNKNOWN
        // and never reports found.
        idle(6000)
        Api.setPowerCorrection(app, 20)
        AccessPointService(app).request(callback)
        assertEquals(id, reader.serve())
        idle(10000)
        // With correction 20, the reader is found 300 ms after start. It then gives no status, so
        // UNKNOWN follows 10000 ms later.
        assertEquals(listOf("UNKNOWN 5000", "found 300", "UNKNOWN 10300"), events)
    }
}
