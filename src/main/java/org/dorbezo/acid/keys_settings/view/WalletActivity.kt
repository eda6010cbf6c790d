/*
 * Shows the keys as a card stack and lets the user pick, rename, delete or set a default key.
 * onCreate wires up the adapter, pull-to-refresh and the settings icon, then observes the view
 * model's status, validKeys, error and loading values, and each observer lambda updates views or
 * finishes the activity. Card actions arrive through KeyCallback and are passed to the view model,
 * while ItemExpandListener drives the header scaling. Choosing a key ends the activity with that
 * key's id as its result.
 */
package org.dorbezo.acid.keys_settings.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.animation.callbacks.appear
import app.animation.callbacks.rotate
import app.animation.callbacks.zoom
import app.wallet.keys.WalletAdapter
import keys.dialogs.ChangeKeyNameDialog
import keys.dialogs.colorResetCoroutine
import keys.model.ChooseItemMode
import keys.model.KeyCallback
import keys.model.KeyChangeListener
import keys.model.SettingsMode
import keys.model.ToggleOption
import app.keys.viewmodel.KeyListViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.lansaria.access.key.Key
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WalletActivity : AppCompatActivity(), KeyCallback, CardStackView.ItemExpandListener {

    private val viewModel: KeyListViewModel by viewModel()

    private val onSettingsClick: (View) -> Unit = {
        viewModel.loadKeys()
    }

    /**
     * Applies a mode from the view model: the settings icon spins when the option is not loading,
     * SettingsMode shows the stack in settings view with a white icon, and ChooseItemMode shows
     * the stack (or, with keys disabled, a fading-in message instead) in pick view with a grey
     * icon.
     */
    private val onStatusChanged: (ToggleOption) -> Unit = {
        if (!it.loading) arrayOf(findViewById<ImageView>(R.id.wallet_settings_image)).rotate()
        if (it is SettingsMode) {
            showKeyList()
            findViewById<CardStackView>(R.id.wallet_view).viewMode = CardStackView.ViewMode.SETTINGS
            findViewById<ImageView>(R.id.wallet_settings_image).setColorFilter(ContextCompat.getColor(this, R.color.white))
        } else if (it is ChooseItemMode) {
            if (it.keysDisabled) {
                findViewById<CardStackView>(R.id.wallet_view).visibility = View.GONE
                arrayOf(findViewById<TextView>(R.id.disabled_keys_message_text))
                    .appear(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
            } else {
                showKeyList()
            }
            findViewById<CardStackView>(R.id.wallet_view).viewMode = CardStackView.ViewMode.CHOOSE_ITEM
            findViewById<ImageView>(R.id.wallet_settings_image).setColorFilter(ContextCompat.getColor(this, R.color.light_gray))
            // Forces the collapsed header, so the title and icon return to full size if a card was
            // expanded when pick mode began.
            onExpandChanged(false)
        }
    }

    /**
     * Replaces the adapter's whole list and redraws every card, so the stack matches the latest
     * list.
     */
    private val onValidKeysChanged: (List<Key>) -> Unit = {
        adapter.apply {
            items.clear()
            if (it != null)
                items.addAll(it)
            notifyDataSetChanged()
        }
    }

    /**
     * A false value tints the refresh spinner red and runs colorResetCoroutine after 1500 ms; in
     * both cases the spinner stops, which ends a pull-to-refresh.
     */
    private val onErrorChanged: (Boolean) -> Unit = {
        if (!it) {
            findViewById<SwipeRefreshLayout>(R.id.refresh_area).setColorSchemeColors(Color.RED)
            lifecycleScope.launch { delay(1500); colorResetCoroutine() }
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_area).isRefreshing = false
    }

    private val onLoadingChanged: (Boolean) -> Unit = {
        if (it) ActivityCompat.finishAfterTransition(this)
    }

    private lateinit var adapter: WalletAdapter
    private var isExpanded: Boolean = false
    /**
     * Read by WalletScrollCallback: no pull to refresh while a card is expanded.
     */
    internal val refreshBlocked: Boolean
        get() = isExpanded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        // The adapter must exist before the observers below are registered, because
        // onValidKeysChanged writes into it.
        adapter = WalletAdapter(this, lifecycleScope, this, true)
        findViewById<CardStackView>(R.id.wallet_view).apply {
            this.adapter = this@WalletActivity.adapter
        }
        findViewById<CardStackView>(R.id.wallet_view).setItemExpandListener(this)
        // Pull-to-refresh only starts when the card stack is scrolled to its top
        findViewById<SwipeRefreshLayout>(R.id.refresh_area).setOnChildScrollUpCallback { _, _ ->
            findViewById<CardStackView>(R.id.wallet_view).canScrollVertically(-1)
        }
        // A pull asks the view model to sync keys; only onErrorChanged stops the spinner
        // afterwards.
        findViewById<SwipeRefreshLayout>(R.id.refresh_area).setOnRefreshListener { viewModel.syncKeys() }
        findViewById<ImageView>(R.id.wallet_settings_image).setOnClickListener(onSettingsClick)
        viewModel.run {
            status.observe(this@WalletActivity, onStatusChanged)
            validKeys.observe(this@WalletActivity, onValidKeysChanged)
            error.observe(this@WalletActivity, onErrorChanged)
            loading.observe(this@WalletActivity, onLoadingChanged)
        }
    }

    override fun onExpandChanged(expand: Boolean) {
        // Calls with an unchanged state return early, so the zoom never replays from the wrong
        // starting scale.
        if (isExpanded == expand) return
        isExpanded = expand
        val settingsImage = findViewById<ImageView>(R.id.wallet_settings_image)
        // Expanding scales the title and icon from 100% to 75% on both axes, and collapsing scales
        // them back; the icon scales about its own pivot.
        if (expand) {
            arrayOf(findViewById<TextView>(R.id.wallet_text)).zoom(1.0f, 0.75f, 1.0f, 0.75f)
            arrayOf(settingsImage).zoom(1.0f, 0.75f, 1.0f, 0.75f, settingsImage.pivotX, settingsImage.pivotY)
        } else {
            arrayOf(findViewById<TextView>(R.id.wallet_text)).zoom(0.75f, 1.0f, 0.75f, 1.0f)
            arrayOf(settingsImage).zoom(0.75f, 1.0f, 0.75f, 1.0f, settingsImage.pivotX, settingsImage.pivotY)
        }
    }

    /**
     * Suspends the caller until the dialog closes: cancel resumes with the old name, while save
     * first forwards the new name to the view model and then resumes with it, so the caller always
     * gets the name to display.
     */
    override suspend fun renameKey(key: Key, oldLocalizedKeyName: String): String = suspendCoroutine {
        ChangeKeyNameDialog(this@WalletActivity, oldLocalizedKeyName, object : KeyChangeListener {
            override fun onCancel() {
                it.resume(oldLocalizedKeyName)
            }

            override fun onSave(keyName: String) {
                viewModel.renameKey(key, keyName)
                it.resume(keyName)
            }
        }).show()
    }

    override fun onKeyDefaultChanged(key: Key, isDefault: Boolean) {
        viewModel.setDefaultKey(key, isDefault)
    }

    /**
     * Only Key items count; anything else leaves the activity open. The key id goes back under
     * CHOSEN_KEY_ID with RESULT_OK.
     */
    override fun onItemChosen(item: Any?) {
        if (item is Key) {
            val resultIntent = Intent()
            resultIntent.putExtra("CHOSEN_KEY_ID", item.id)
            setResult(Activity.RESULT_OK, resultIntent)
            ActivityCompat.finishAfterTransition(this)
        }
    }

    /**
     * super is not called, so back does not finish the activity by itself; it only triggers
     * checkKeys.
     */
    override fun onBackPressed() {
        viewModel.checkKeys()
    }

    override fun onDeleteKey(key: Key) {
        // Removal happens only on the positive button; cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.title_delete_key_confirmation)
            .setPositiveButton(android.R.string.yes) { _, _ -> viewModel.removeKey(key) }
            .setNegativeButton(android.R.string.cancel, NoOpClickListener)
            .create().show()
    }

    private fun showKeyList() {
        findViewById<CardStackView>(R.id.wallet_view).visibility = View.VISIBLE
        findViewById<TextView>(R.id.disabled_keys_message_text).visibility = View.GONE
    }

    companion object {
        const val INITIAL_FLAG = 0
    }
}
