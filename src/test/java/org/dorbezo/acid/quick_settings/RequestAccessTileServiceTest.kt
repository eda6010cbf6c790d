/*
 * Tests the quick settings tile. Its state is checked with and without keys, and a tap is shown to
 * run an access request against the stub reader. The service is created once per test, and every
 * test ends by stopping listening, so the tile never tracks requests beyond its test.
 */
package org.dorbezo.acid.quick_settings

import android.Manifest
import android.os.Looper
import android.service.quicksettings.Tile
import app.key.KeyStore
import app.scan.timeout.ScanRequest
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.PersonalKey
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AccessReader

@RunWith(RobolectricTestRunner::class)
class RequestAccessTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(RequestAccessTileService::class.java).create().get()

    @After
    fun reset() = service.onStopListening()

    @Test
    fun tileIsUnavailableWithoutKeysAndActiveWithKeys() {
        service.onStartListening()
        // Even when unavailable, the tile keeps its label and icon.
        assertEquals(Tile.STATE_UNAVAILABLE, service.qsTile.state)
        assertEquals("Open", service.qsTile.label)
        assertNotNull(service.qsTile.icon)
        service.onStopListening()

        // The key is saved while the tile is not listening. Only the next onStartListening shows
        // it as active.
        KeyStore.save(app, PersonalKey(mobileId = "0102030405060708"))
        service.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
    }

    @Test
    fun tapOnTileEndsInTheReadersAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        KeyStore.save(app, PersonalKey(mobileId = "0102030405060708"))
        val reader = AccessReader(setOf("0102030405060708"))
        reader.advertise()
        service.onStartListening()

        service.onClick()
        ShadowLooper.idleMainLooper()
        // While the request runs, the tile is unavailable. Once the reader answers, it is active
        // again.
        assertEquals(Tile.STATE_UNAVAILABLE, service.qsTile.state)
        assertEquals("0102030405060708", reader.serve())
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)

        // once the tile stops listening, a request from elsewhere leaves it alone
        service.onStopListening()
        // Once the tile has stopped listening, a request started through Api no longer changes it.
        Api.requestAccess(app)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        // Moves the looper by the scan timeout, so the request started here ends within the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanRequest.TIMEOUT_MILLIS))
    }
}
