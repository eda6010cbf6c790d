/*
 * Checks under Robolectric that the app starts: three view models resolve from Koin's global
 * context, and a freshly set-up MainActivity shows the no-key title in main_prox_view.
 */
package org.dorbezo.acid

import android.widget.TextView
import app.access.viewmodel.RequestAccessViewModel
import app.invite.actions.KeyViewModel
import app.keys.viewmodel.KeyListViewModel
import org.dorbezo.acid.main_screen.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndShowsTheNoKeysState() {
        val koin = GlobalContext.get()
        assertNotNull(koin.get<KeyViewModel>())
        assertNotNull(koin.get<RequestAccessViewModel>())
        assertNotNull(koin.get<KeyListViewModel>())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the queued main-thread tasks first, so text set by posted work reaches the view
        // before it is read.
        ShadowLooper.idleMainLooper()
        val button = activity.findViewById<TextView>(R.id.main_prox_view)
        assertEquals(activity.getString(R.string.title_no_key), button.text.toString())
    }
}
