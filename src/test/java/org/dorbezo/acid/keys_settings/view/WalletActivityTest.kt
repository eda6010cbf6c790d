/*
 * Robolectric tests for the wallet screen, run against eleven keys that store() saves into
 * KeyStore before each test. Each test opens activities through open(), which records every
 * controller so that tearDown() can shut down whichever activities are still alive and clear the
 * key set on Api. The helpers read everything back from the CardStackView's view holders: names
 * from their text, ids through the adapter item at each holder's position, and defaults from
 * ticked checkboxes. idle() moves the paused main looper on in virtual time, so the work that
 * clicks post has run before the asserts read state.
 */
package org.dorbezo.acid.keys_settings.view

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Region
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateUtils
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.key.KeyStore
import app.keys.viewmodel.KeyListViewModel
import app.wallet.keys.view.BaseKeyViewHolder
import app.wallet.keys.view.KeyActionHandler
import keys.dialogs.KeySettingsDialog
import org.dorbezo.acid.R
import org.dorbezo.acid.core.custom_view.RoundedRightBottomImageView
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView.ViewMode
import org.dorbezo.acid.main_screen.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.PersonalKey
import org.lansaria.access.key.TimeKey
import org.lansaria.access.key_sort.SortAccordingToOtherList
import org.lansaria.access.key_sort.SortByValidation
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val hour = DateUtils.HOUR_IN_MILLIS
    /**
     * Read once per test instance, so the key windows saved in store() and the dates this test
     * checks all come from the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * Kept as a field so a test can compare its formatted dates with the card text; its window
     * runs from an hour ago to an hour ahead, so it is usable.
     */
    private val validTime = TimeKey("time_3", "0303", Date(now - hour), Date(now + hour), now - hour)

    /** Two keys of each kind; time_1 has expired, time_2 was received at a time still ahead of the phone's clock. */
    @Before
    fun store() {
        // Keys built without a name show a default label on their card, here "Personal key";
        // personal2 carries its own name, "Home".
        KeyStore.save(app, PersonalKey(mobileId = "0101"))
        KeyStore.save(app, PersonalKey("personal2", "0102", "Home"))
        KeyStore.save(app, EncryptedKey(mobileId = "0201"))
        KeyStore.save(app, EncryptedKey("encrypted2", "0202"))
        KeyStore.save(app, NetworkKey(mobileId = "0401"))
        KeyStore.save(app, NetworkKey("network2", "0402"))
        // The profile id shows up in the card label, so these two cards read "Company key 7" and
        // "Company key 9".
        KeyStore.save(app, CompanyKey("company7", "0501", profileId = 7))
        KeyStore.save(app, CompanyKey("company9", "0502", profileId = 9))
        // The window of this key ended 24 hours ago.
        KeyStore.save(app, TimeKey("time_1", "0301", Date(now - 48 * hour), Date(now - 24 * hour), now - 48 * hour))
        // The window of this key opens an hour from now.
        KeyStore.save(app, TimeKey("time_2", "0302", Date(now + hour), Date(now + 2 * hour), now + hour))
        KeyStore.save(app, validTime)
    }

    @After
    fun tearDown() {
        // Activities that are already destroyed are skipped, so their lifecycle is not driven a
        // second time.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Api holds this value outside the test instance, so it is reset here for the next test.
        Api.setKeyForRequest(null)
    }

    /**
     * The controller is recorded before setup(), so tearDown still reaches it if setup throws. The
     * one-second idle lets the first layout and any posted loading finish.
     */
    private fun <T : Activity> open(controller: ActivityController<T>): T =
        controller.also { controllers += it }.setup().get().also { idle() }

    private fun wallet() = open(Robolectric.buildActivity(WalletActivity::class.java))

    /**
     * Advances the main looper's clock by ms and runs every task that falls due; the default is
     * one second.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun stack(activity: Activity) = activity.findViewById<CardStackView>(R.id.wallet_view)

    /**
     * Every holder is cast to BaseKeyViewHolder; a holder of any other type would throw
     * ClassCastException here.
     */
    private fun holders(activity: Activity) = stack(activity).viewHolders.map { it as BaseKeyViewHolder }

    /**
     * Throws if no card shows this name. With duplicate names, such as the two "Encrypted key"
     * cards, the first holder in stack order is picked.
     */
    private fun card(activity: Activity, name: String) = holders(activity).first { it.nameView.text == name }

    private fun names(activity: Activity) = holders(activity).map { it.nameView.text.toString() }

    /**
     * Used where names repeat: each holder is mapped through the adapter item at its position to
     * the stored key's unique id.
     */
    private fun ids(activity: Activity) = holders(activity).map { (stack(activity).adapter.getItem(it.position) as Key).id }

    private fun defaults(activity: Activity) = holders(activity).filter { it.defaultCheckBox.isChecked }.map { it.nameView.text.toString() }

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /**
     * Clicks the settings icon and checks its tint, SRC_ATOP in the given colour: white after
     * entering settings mode and light_gray after leaving it, as the tests call it.
     */
    private fun gear(activity: Activity, colour: Int) {
        val gear = activity.findViewById<ImageView>(R.id.wallet_settings_image)
        gear.performClick()
        idle()
        assertEquals(PorterDuffColorFilter(activity.getColor(colour), PorterDuff.Mode.SRC_ATOP), gear.colorFilter)
    }

    @Test
    fun listShowsUsableKeysAndGearTogglesSettingsMode() {
        val wallet = wallet()
        assertEquals(ViewMode.CHOOSE_ITEM, stack(wallet).viewMode)
        // Choose mode lists ten of the eleven keys. Only the expired time_1 is missing; time_2 is
        // listed even though its window has not started.
        assertEquals(
            listOf("Company key 7", "Company key 9", "Encrypted key", "Encrypted key", "Network key", "Network key",
                "Personal key", "Home", "Time key", "Time key"), names(wallet)
        )
        // Only the personal key with the default name starts out as the default.
        assertEquals(listOf("Personal key"), defaults(wallet))
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // The last card belongs to validTime (time_3), which is the only time key whose window is
        // open now.
        val timeCard = holders(wallet).last().itemView
        assertEquals(format.format(validTime.dateFrom), timeCard.findViewById<TextView>(R.id.from_date).text)
        assertEquals(format.format(validTime.dateTill), timeCard.findViewById<TextView>(R.id.to_date).text)

        // settings mode lists every key by validation: usable, phone time invalid, expired
        gear(wallet, R.color.white)
        assertEquals(ViewMode.SETTINGS, stack(wallet).viewMode)
        assertEquals(listOf("time_3", "time_2", "time_1"), ids(wallet).takeLast(3))
        // time_2 is still usable even though its window lies ahead; only the expired key is not.
        assertEquals(listOf(true, true, false), holders(wallet).takeLast(3).map { it.isUsable })
        // The expired key's card cannot be made the default.
        assertFalse(holders(wallet).last().defaultCheckBox.isEnabled)

        // a tap expands a card, a second tap collapses it
        val encrypted = card(wallet, "Encrypted key")
        encrypted.itemView.performClick()
        idle()
        assertEquals(View.VISIBLE, encrypted.settingsView.visibility)
        encrypted.itemView.performClick()
        idle()
        // A value of -1 means no card is selected, so the second tap collapsed the expanded one.
        assertEquals(-1, stack(wallet).selectPosition)

        gear(wallet, R.color.light_gray)
        assertEquals(ViewMode.CHOOSE_ITEM, stack(wallet).viewMode)
        // Leaving settings mode filters the expired key out again.
        assertFalse(ids(wallet).contains("time_1"))
    }

    @Test
    fun messageShowsOnceEveryKeyIsDisabled() {
        val wallet = wallet()
        // This leaves only the expired key in the store, so no usable key is left; the stack hides
        // and the message shows.
        KeyStore.query(app).filter { it.id != "time_1" }.forEach { KeyStore.clearKey(app, it.id, true) }
        idle()
        assertEquals(View.GONE, stack(wallet).visibility)
        assertEquals(View.VISIBLE, wallet.findViewById<View>(R.id.disabled_keys_message_text).visibility)
    }

    @Test
    fun usableFilterAndDisabledState() {
        val keys = KeyStore.query(app)
        val (expired, phoneTime) = listOf("time_1", "time_2").map { id -> keys.first { it.id == id } }
        val viewModel = KeyListViewModel(app)
        // filterKeys drops only the expired key; the key whose window has not opened stays.
        assertEquals(keys - expired, viewModel.filterKeys(keys))
        // keysDisabled is true when every key given is unusable. A list that also holds a usable
        // key is not disabled, and neither is an empty list.
        assertTrue(viewModel.buildState(listOf(expired)).keysDisabled)
        assertFalse(viewModel.buildState(listOf(expired, phoneTime)).keysDisabled)
        assertFalse(viewModel.buildState(emptyList()).keysDisabled)
        // Takes the view model's keyObserver off Api, so key changes made by later tests do not
        // reach it.
        Api.removeKeyChangesObserver(viewModel.keyObserver)
    }

    @Test
    fun sortOrders() {
        // The input is reversed so the sorters have to reorder the keys rather than keep the
        // store's order.
        val keys = KeyStore.query(app).reversed()
        assertEquals(
            listOf("time_3", "personal2", "personal", "network2", "network", "encrypted2", "encrypted", "company9",
                "company7", "time_2", "time_1"), SortByValidation().sortKeys(keys).map { it.id })
        // matched by id: the store gives new objects on each query
        val shown = listOf("network", "time_1", "personal").map { KeyStore.findKey(app, it)!! }
        // The shown keys come first in the given order. Every other key follows in its input
        // order.
        assertEquals(listOf("network", "time_1", "personal") + (keys.map { it.id } - listOf("network", "time_1", "personal")),
            SortAccordingToOtherList(shown).sortKeys(keys).map { it.id })
    }

    @Test
    fun settingsModeRenamesRemovesAndSetsDefault() {
        val wallet = wallet()
        gear(wallet, R.color.white)

        // Opens the card's settings dialog and then the rename dialog. It checks that the edit
        // field starts with the card's label before typing the new name and pressing save or
        // cancel.
        fun rename(from: String, to: String, save: Boolean) {
            card(wallet, from).settingsView.performClick()
            idle()
            dialogView(R.id.change_key_name_text).performClick()
            idle()
            val edit = dialogView(R.id.key_name_edit) as EditText
            assertEquals(from, edit.text.toString())
            edit.setText(to)
            dialogView(if (save) R.id.save_button else R.id.cancel_button).performClick()
            idle()
        }
        rename("Network key", "Garage", save = false)
        // After cancel the stored name is still the original one, not the typed one.
        assertEquals("Network", KeyStore.findKey(app, "network")!!.name)
        rename("Network key", "Garage", save = true)
        assertEquals("Garage", KeyStore.findKey(app, "network")!!.name)

        card(wallet, "Company key 9").settingsView.performClick()
        idle()
        dialogView(R.id.remove_key_text).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(names(wallet).contains("Company key 9"))

        // the default key's box cannot be unticked; ticking another moves the default
        assertFalse(card(wallet, "Personal key").defaultCheckBox.isEnabled)
        card(wallet, "Encrypted key").defaultCheckBox.performClick()
        idle()
        assertEquals(listOf("Encrypted key"), defaults(wallet))
        assertFalse(card(wallet, "Encrypted key").defaultCheckBox.isEnabled)
        assertTrue(card(wallet, "Personal key").defaultCheckBox.isEnabled)

        // a key that may not be removed is offered no removal
        KeySettingsDialog(wallet, KeyActionHandler(card(wallet, "Home"), KeyStore.findKey(app, "personal2")!!), removable = false).show()
        idle()
        assertEquals(View.GONE, dialogView(R.id.remove_key_text).visibility)
        // Dismissed so the dialog does not stay on screen while the back presses below run.
        ShadowDialog.getLatestDialog().dismiss()

        // back leaves settings mode; in choose mode it closes the wallet
        wallet.onBackPressed()
        idle()
        assertEquals(ViewMode.CHOOSE_ITEM, stack(wallet).viewMode)
        assertFalse(wallet.isFinishing)
        wallet.onBackPressed()
        idle()
        assertTrue(wallet.isFinishing)

        // A fresh wallet reads from the store again. The rename, the removal and the new default
        // all show, so they were saved rather than kept only in views.
        val again = wallet()
        assertEquals(
            listOf("Company key 7", "Encrypted key", "Encrypted key", "Garage", "Network key", "Personal key", "Home",
                "Time key", "Time key"), names(again)
        )
        assertEquals(listOf("Encrypted key"), defaults(again))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cardDecorationHasARoundedCorner() {
        // Native graphics mode makes Canvas, Path and Region work on real geometry. Without it,
        // the outline checks below could not be made.
        val decoration = card(wallet(), "Home").itemView.findViewById<RoundedRightBottomImageView>(R.id.decoration_image_view)
        val (w, h, r) = Triple(decoration.width, decoration.height, decoration.cornerRadius.toInt())
        // The outline is read only after one draw, and the test relies on draw() to have set
        // outlinePath.
        decoration.draw(Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)))
        // The path is turned into a Region clipped to the view's bounds, so that single pixels can
        // be tested.
        val outline = Region().apply { setPath(decoration.outlinePath!!, Region(0, 0, w, h)) }
        // the very corner is cut, but the curve bulges out past a straight cut's line
        assertFalse(outline.contains(w - 1, h - 1))
        // Worked example with r = 20: the point lies 8 px in from each edge. A straight cut from
        // (w-20, h) to (w, h-20) removes every point whose two insets add up to less than 20, and
        // 8 + 8 = 16 does. A quarter circle centred at (w-20, h-20) keeps the point, since its
        // distance from the centre is √(12²+12²) ≈ 17 < 20.
        assertTrue(outline.contains(w - r * 2 / 5, h - r * 2 / 5))
    }

    @Test
    fun chosenKeyGoesBackToTheMainScreen() {
        val main = open(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<View>(R.id.main_wallet_button).performClick()
        // The wallet button starts the wallet for a result. Building the wallet from that exact
        // intent makes it behave as if it had been launched from the main screen.
        val request = shadowOf(main).nextStartedActivityForResult
        val wallet = open(Robolectric.buildActivity(WalletActivity::class.java, request.intent))
        // In choose mode, a tap on a card ends the wallet with RESULT_OK and the key id in
        // CHOSEN_KEY_ID.
        card(wallet, "Home").itemView.performClick()
        idle()
        assertTrue(wallet.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wallet).resultCode)
        val result = shadowOf(wallet).resultIntent
        assertEquals("personal2", result.getStringExtra("CHOSEN_KEY_ID"))

        // Passes the wallet's result back to the main screen, which then shows the chosen key's
        // name.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
        assertEquals("Home", main.findViewById<TextView>(R.id.main_prox_view).text.toString())
    }

    @Test
    fun pullToRefreshWithTheServerDownTurnsRed() {
        val wallet = wallet()
        val refresh = wallet.findViewById<SwipeRefreshLayout>(R.id.refresh_area)
        // Frames paused: else each frame of the endless spinner moves the clock on, past the red's 2 s
        ShadowChoreographer.setPaused(true)
        val t = SystemClock.uptimeMillis()
        // Every event shares downTime and eventTime t, so the layout sees a single gesture.
        fun touch(action: Int, y: Float) = refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // The finger drags from y = 10 down to 410 in 20 px steps, far enough to start a refresh.
        for (y in 30..410 step 20) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, 410f)
        idle()
        assertTrue(refresh.isRefreshing)
        // Robolectric ends view animations without View.onAnimationEnd, which a device's draw pass calls:
        // the spinner's move into place ends as it would there
        val circle = SwipeRefreshLayout::class.java.getDeclaredField("mCircleView").apply { isAccessible = true }.get(refresh)
        // Called through reflection because the method is not public.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(circle)
        // Waits up to 250 rounds, about 5 s: the sleep gives work off the main thread real time,
        // and idle(20) runs what it posts back.
        for (i in 0 until 250) {
            if (!refresh.isRefreshing) break
            Thread.sleep(20)
            idle(20)
        }
        assertFalse(refresh.isRefreshing)
        val progress = SwipeRefreshLayout::class.java.getDeclaredField("mProgress")
            .apply { isAccessible = true }.get(refresh) as CircularProgressDrawable
        // A failed refresh turns the spinner's first colour red.
        assertEquals(Color.RED, progress.colorSchemeColors[0])
        // 2.5 s is past the 2 s that red lasts, so the colour is back to black.
        idle(2500)
        assertEquals(Color.BLACK, progress.colorSchemeColors[0])
    }
}
