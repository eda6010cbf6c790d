/*
 * Tests time-limited keys end to end against a stub server. The server's clock runs ahead of the
 * phone's by serverLead. The tests cover registration at app start, keys that arrive by push,
 * their START and END alarms and notifications, and sync through WorkManager and the wallet's pull
 * to refresh. They also cover the validity rules and a resync after a key is reissued. Library
 * calls run on the IO dispatcher through bg() while waitFor keeps the main looper turning.
 */
package org.lansaria

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.text.format.DateUtils
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManagerInitializer
import app.keys.viewmodel.KeyListViewModel
import app.timing.ValidityState.*
import app.token.TokenProvider
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.view.WalletActivity
import org.dorbezo.acid.main_screen.view.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.lansaria.access.key.KeyAction
import org.lansaria.access.key.TimeKey
import org.lansaria.time_key.push.FirebasePushService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubs.TimeKeyServer

@RunWith(RobolectricTestRunner::class)
class TimeKeysTest {
    private val hour = DateUtils.HOUR_IN_MILLIS
    private var serverLead = 0L
    /**
     * The server asks for the time on each use, so a change to serverLead takes effect
     * immediately.
     */
    private val server = TimeKeyServer { System.currentTimeMillis() + serverLead }
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Api outlives a test's app; each app start registers the phone anew. */
    @Before @After
    fun forgetRegistration() =
        Api::class.java.getDeclaredField("timeKeysEnabled").apply { isAccessible = true }.setBoolean(Api, false)

    @After
    fun tearDown() = server.close()

    private fun waitFor(what: () -> Boolean) {
        // Up to 500 rounds: each idles the main looper, checks the condition, then sleeps 20 ms.
        // After that, the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** A library call off the main thread, the main looper turning meanwhile. */
    private fun <T> bg(call: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { call() }
        waitFor { result.isCompleted }
        // The call has already finished at this point. await returns its value or throws its
        // exception.
        return runBlocking { result.await() }
    }

    /**
     * The push token from Koin. The stub server files each phone's keys and registration under it.
     */
    private fun token() = GlobalContext.get().get<TokenProvider>().token

    /** Starts the app as the user does: it registers the phone and keeps the notification texts. */
    private fun startApp() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Registration is complete once the server marks this token as active.
        waitFor { server.active[token()] == true }
    }

    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(0)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun pushService() = Robolectric.buildService(FirebasePushService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) =
        pushService().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /** Alarms by key id + START/END. */
    private fun alarmTimes() = alarms.scheduledAlarms.associate {
        // The key id comes from the scheme-specific part of the alarm intent's data, and the
        // suffix from the part of its action after the last dot. For example, "time_5" and "START"
        // give "time_5START".
        shadowOf(it.operation).savedIntent.run { data!!.schemeSpecificPart + action!!.substringAfterLast('.') } to it
    }

    @Test
    fun pushedTimeKeysArriveValidateByClockAndTheirAlarmsNotify() {
        startApp()
        val now = System.currentTimeMillis()
        // The hour offsets give start and end times: "before" runs from +1 to +2, "during" from -1
        // to +1, and "after" from -2 to -1.
        val (before, during, after) = listOf(1 to 2, -1 to 1, -2 to -1)
            .map { "time_" + server.addKey(now + it.first * hour, now + it.second * hour, token()) }
        push("code" to "time_key_added")
        // Four alarms in all. "before" gets START and END, while "during" and "after" get only
        // END, even though after's END time has already passed.
        waitFor { alarms.scheduledAlarms.size == 4 }
        assertEquals(listOf(KeyAction.NO_ACTION, KeyAction.USE, KeyAction.NO_ACTION),
            listOf(before, during, after).map { Api.getKey(app, it)!!.validate() })
        assertEquals(app.getString(R.string.key_received_message), notice())
        val alarm = alarmTimes()
        assertEquals(mapOf(before + "START" to now + hour, before + "END" to now + 2 * hour, during + "END" to now + hour,
            after + "END" to now - hour), alarm.mapValues { it.value.triggerAtTime })

        // Firing START posts the start notice. Firing END posts the end notice, notes that no
        // default key is left, and removes the key.
        alarms.fireAlarm(alarm.getValue(before + "START"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.key_start_notification), notice())
        alarms.fireAlarm(alarm.getValue(before + "END"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.key_end_notification) + ". " + app.getString(R.string.default_key_is_not_set), notice())
        assertNull(Api.getKey(app, before))

        // dropped pushes: the worker syncs (WorkManager started as its provider does, in the app's process)
        server.removeKey(during.removePrefix("time_"), token())
        ShadowApplication.setProcessName(app.applicationInfo.processName)
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        // Dropped pushes make the worker sync. The server-side removal of "during" then shows up
        // as a notice, and the key is deleted locally.
        pushService().onDeletedMessages()
        waitFor { notice() == app.getString(R.string.key_removed) }
        assertNull(Api.getKey(app, during))

        // A push with code "message" posts its message text as the notification.
        push("code" to "message", "message" to "Door closed today")
        assertEquals("Door closed today", notice())
    }

    @Test
    fun walletRefreshBringsTimeKeyWithDatesRemovesItAndReportsServerDown() {
        startApp()
        val now = System.currentTimeMillis()
        val id = server.addKey(now - DateUtils.MINUTE_IN_MILLIS, now + hour, token())
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        assertEquals(true, refresh(wallet))
        // The pattern has to match the wallet's display for the date texts to compare equal.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        assertEquals(format.format(Date(now - DateUtils.MINUTE_IN_MILLIS)), wallet.findViewById<TextView>(R.id.from_date).text.toString())
        assertEquals(format.format(Date(now + hour)), wallet.findViewById<TextView>(R.id.to_date).text.toString())
        assertNull(notice())

        server.removeKey(id, token())
        assertEquals(true, refresh(wallet))
        assertNull(Api.getKey(app, "time_$id"))
        assertNull(wallet.findViewById(R.id.from_date))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        server.close()
        assertEquals(false, refresh(wallet))
    }

    /** The wallet's pull to refresh (its listener, as the gesture's end calls it); true = synced. */
    private fun refresh(wallet: WalletActivity): Boolean? {
        val view = wallet.findViewById<SwipeRefreshLayout>(R.id.refresh_area)
        // Set to true first, so that waitFor can see it turn false when the refresh completes.
        view.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(view) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !view.isRefreshing }
        return ViewModelProvider(wallet).get(KeyListViewModel::class.java).error.value
    }

    @Test
    fun timeKeyIsValidFromStartToEndInclusiveAndNotWhileThePhoneClockIsBehindTheServer() {
        val key = TimeKey("time_1", "0A", Date(1000), Date(2000), 1500)
        // The key runs from 1000 to 2000 and was built with 1500. At 1499 the phone time is
        // invalid, at 1500 and 2000 the key is valid (so the end is inclusive), and at 2001 it has
        // expired. When the key is built with 0, time 999 is NOT_STARTED.
        assertEquals(listOf(PHONE_TIME_INVALID, VALID, VALID, EXPIRED), listOf(1499L, 1500, 2000, 2001).map(key::validityState))
        assertEquals(NOT_STARTED, TimeKey("time_1", "0A", Date(1000), Date(2000), 0).validityState(999))

        // The server runs a day ahead. A key whose window is based on the phone's clock then
        // validates as SHOW_PHONE_TIME_INVALID after sync.
        serverLead = 24 * hour
        assertTrue(bg { Api.syncKeys(false) })
        val id = server.addKey(System.currentTimeMillis() - hour, System.currentTimeMillis() + hour, token())
        assertTrue(bg { Api.syncKeys(false) })
        assertEquals(KeyAction.SHOW_PHONE_TIME_INVALID, Api.getKey(app, "time_$id")!!.validate())
    }

    @Test
    fun syncReissuedKeyKeepsLocalNameColourAndDefaultMovesItsAlarmAndIsNotAnnounced() {
        startApp()
        val now = System.currentTimeMillis()
        val id = server.addKey(now - hour, now + hour, token())
        assertTrue(bg { Api.syncKeys() })
        val key = Api.getKey(app, "time_$id")!!
        key.name = "Office|night"
        key.color = 7
        bg { Api.updateKey(app, key, false) }
        // Clears existing notices, so that any notification posted by the resync would show in
        // notice().
        app.getSystemService(NotificationManager::class.java).cancelAll()

        // Passing the existing id reissues the key with its end moved to two hours from now.
        server.addKey(now - hour, now + 2 * hour, token(), id)
        assertTrue(bg { Api.syncKeys() })
        val changed = Api.getKey(app, "time_$id") as TimeKey
        // The resync keeps the local name, colour and default flag, and takes the new end time,
        // which moves the END alarm.
        assertEquals(listOf("Office|night", 7, true, now + 2 * hour),
            listOf(changed.name, changed.color, changed.isDefault, changed.dateTill.time))
        assertEquals(now + 2 * hour, alarmTimes().getValue("time_${id}END").triggerAtTime)
        assertNull(notice())
    }
}
