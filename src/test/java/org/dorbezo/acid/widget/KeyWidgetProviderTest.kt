/*
 * Tests the home screen key widget through the AppWidgetManager shadow. It covers what the widget
 * shows for each state of the default key, its redraw when keys change, and the access flow a tap
 * starts. Each place() adds a new widget drawn from the keys stored at that moment. shown() taps
 * it and notes which activity, if any, the tap opened.
 */
package org.dorbezo.acid.widget

import android.Manifest
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import app.key.KeyStore
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.view.WalletActivity
import org.dorbezo.acid.main_screen.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.PersonalKey
import org.lansaria.access.key.TimeKey
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AccessReader

@RunWith(RobolectricTestRunner::class)
class KeyWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @After
    fun reset() = Api.setKeyForRequest(null)

    private fun item(id: Int) = widgets.getViewFor(id).findViewById<View>(R.id.widget_item)
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view)

    /** Title and description of the widget, and the activity its tap opens (null if it opens none). */
    private fun shown(id: Int): List<Any?> {
        item(id).performClick()
        ShadowLooper.idleMainLooper()
        // nextStartedActivity removes the intent it returns, so each call sees only what this tap
        // started.
        val opened = shadowOf(app).nextStartedActivity?.component?.className
        return listOf(text(id, R.id.widget_item_text_view).text, text(id, R.id.widget_item_description).text, opened)
    }

    private fun place() = widgets.createWidget(KeyWidgetProvider::class.java, R.layout.key_appwidget)

    @Test
    fun widgetShowsTheStateOfTheDefaultKey() {
        // With no keys, the tap leads to MainActivity.
        assertEquals(listOf("No keys", "Tap to add a key", MainActivity::class.java.name), shown(place()))

        val key = PersonalKey(mobileId = "0102030405060708")
        KeyStore.save(app, key)
        // The same object is saved again with isDefault cleared. A key exists, but no default.
        KeyStore.save(app, key.apply { isDefault = false })
        assertEquals(listOf("No default key is set", "Tap to open the wallet", WalletActivity::class.java.name), shown(place()))

        val hour = DateUtils.HOUR_IN_MILLIS
        val now = System.currentTimeMillis()
        // A default time key whose window ended an hour ago counts as not valid, and the tap opens
        // the wallet.
        KeyStore.save(app, TimeKey("time_1", "0a0b", Date(now - 2 * hour), Date(now - hour), now - 3 * hour, isDefault = true))
        assertEquals(listOf("The default key is not valid", "Tap to open the wallet", WalletActivity::class.java.name), shown(place()))

        KeyStore.save(app, key.apply { isDefault = true })
        val id = place()
        assertEquals(R.drawable.selectable_personal_key_background, shadowOf(item(id).background).createdFromResId)
        // A valid default personal key opens no activity. A tap starts a request instead, as the
        // last test shows.
        assertEquals(listOf("Personal key", "Tap to open", null), shown(id))
    }

    @Test
    fun keyChangesRedrawPlacedWidgets() {
        val id = place()
        val key = PersonalKey(mobileId = "0102030405060708")
        KeyStore.save(app, key)
        // A widget placed before any key exists is redrawn once the save's work has run on the
        // looper.
        ShadowLooper.idleMainLooper()
        assertEquals("Personal key", text(id, R.id.widget_item_text_view).text)

        // updateKey and removeKey are suspend calls, so runBlocking waits for them before the
        // looper is idled.
        runBlocking { Api.updateKey(app, key.apply { name = "Front door" }, false) }
        ShadowLooper.idleMainLooper()
        assertEquals("Front door", text(id, R.id.widget_item_text_view).text)

        runBlocking { Api.removeKey(app, key.id) }
        ShadowLooper.idleMainLooper()
        assertEquals("No keys", text(id, R.id.widget_item_text_view).text)
    }

    @Test
    fun tapOnWidgetEndsInTheReadersAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        KeyStore.save(app, PersonalKey(mobileId = "0102030405060708"))
        val id = place()
        val reader = AccessReader(setOf("0102030405060708"))
        reader.advertise()

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        item(id).performClick()
        ShadowLooper.idleMainLooper()
        // With Bluetooth off, the tap sends nothing to the reader and the description stays
        // unchanged.
        assertEquals(listOf<String>(), reader.asked)
        assertEquals("Tap to open", text(id, R.id.widget_item_description).text)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        item(id).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Searching…", text(id, R.id.widget_item_description).text)
        assertEquals(R.drawable.disabled_personal_key_background, shadowOf(item(id).background).createdFromResId)
        // While the request runs, the widget shows the disabled background and has no click
        // listener.
        assertFalse(item(id).hasOnClickListeners())

        assertEquals("0102030405060708", reader.serve())
        val description = text(id, R.id.widget_item_description)
        assertEquals("Access granted", description.text)
        assertEquals(app.getColor(R.color.green), description.currentTextColor)
        assertFalse(item(id).hasOnClickListeners())

        // One second after the answer, the widget shows its idle text in white and takes taps
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Tap to open", text(id, R.id.widget_item_description).text)
        assertEquals(app.getColor(R.color.white), text(id, R.id.widget_item_description).currentTextColor)
        assertTrue(item(id).hasOnClickListeners())
    }
}
