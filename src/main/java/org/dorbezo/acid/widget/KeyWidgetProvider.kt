/*
 * Renders a home-screen widget for the default access key and runs an access request when it is
 * tapped. onUpdate picks one of four layouts from the key state, and only the valid-key layout
 * gets a click that broadcasts REQUEST_ACCESS_ACTION back to this provider with the widget id.
 * onReceive handles that broadcast: it shows the key with no click, then registers a one-shot Api
 * listener that shows a searching state and then a coloured result. After one second it puts back
 * the clickable key view. Every layout goes through buildViews, which sets texts, colours and
 * background and then passes the RemoteViews to a click-setup function.
 */
package org.dorbezo.acid.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.widget.RemoteViews

import app.widget.click.ClearClickOnResult
import app.widget.click.ClearClickWhileSearching
import app.widget.click.OpenAppClick
import app.widget.click.OpenWalletOnInvalidKeyClick
import app.widget.click.OpenWalletOnNoDefaultKeyClick

import kotlin.NoWhenBranchMatchedException

import androidx.core.content.ContextCompat

import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.view.WalletActivity
import org.lansaria.Api
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.PersonalKey
import org.lansaria.access.key.TimeKey

class KeyWidgetProvider : AppWidgetProvider() {

    /**
     * selectable=true selects the normal background; false selects the disabled one used while
     * searching. Any key type not listed falls to the company background.
     */
    private fun getKeyBackground(key: Key, selectable: Boolean) = if (selectable) {
        when (key) {
            is TimeKey -> R.drawable.selectable_time_key_background
            is NetworkKey -> R.drawable.selectable_network_key_background
            is EncryptedKey -> R.drawable.selectable_encrypted_key_background
            is PersonalKey -> R.drawable.selectable_personal_key_background
            else -> R.drawable.selectable_company_key_background
        }
    } else {
        when (key) {
            is TimeKey -> R.drawable.disabled_time_key_background
            is NetworkKey -> R.drawable.disabled_network_key_background
            is EncryptedKey -> R.drawable.disabled_encrypted_key_background
            is PersonalKey -> R.drawable.disabled_personal_key_background
            else -> R.drawable.disabled_company_key_background
        }
    }

    companion object {
        /**
         * One request code is used for both the wallet activity PendingIntent and the access
         * broadcast PendingIntent; getActivity and getBroadcast produce different kinds, so the
         * two do not collide.
         */
        const val defaultCode = 0
    }

    /**
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent for WalletActivity when one exists
     * instead of creating another.
     */
    fun createWalletIntent(context: Context): PendingIntent {
        return PendingIntent.getActivity(
            context,
            defaultCode,
            Intent(context, WalletActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * A user-set name wins whenever it differs from the key's default name. Otherwise the label
     * follows the key type: company keys show their profile id, and any key type not listed gets
     * the personal label.
     */
    private fun getKeyTitle(key: Key, context: Context) = when {
        key.name != key.defaultKeyName -> {
            key.name
        }
        key is TimeKey -> {
            context.getString(R.string.time_key)
        }
        key is NetworkKey -> {
            context.getString(R.string.network_key)
        }
        key is EncryptedKey -> {
            context.getString(R.string.encrypted_key)
        }
        key is CompanyKey -> {
            context.getString(R.string.company_key, key.profileId.toString())
        }
        else -> {
            context.getString(R.string.personal_key)
        }
    }

    /**
     * Returns the widget RemoteViews. action runs last, so whatever click setup it installs works
     * on views whose texts and background are already set.
     */
    private fun buildViews(
        context: Context,
        title: String,
        description: String,
        titleColorId: Int,
        descriptionColorId: Int,
        backgroundResourceId: Int,
        action: (RemoteViews) -> Unit
    ) = RemoteViews(context.packageName, R.layout.key_appwidget).apply {
        setTextViewText(R.id.widget_item_text_view, title)
        setTextViewText(R.id.widget_item_description, description)
        setTextColor(R.id.widget_item_text_view, ContextCompat.getColor(context, titleColorId))
        setTextColor(R.id.widget_item_description, ContextCompat.getColor(context, descriptionColorId))
        // RemoteViews can only call view methods by name, so the background goes through
        // setBackgroundResource with the drawable id.
        setInt(R.id.widget_item, "setBackgroundResource", backgroundResourceId)
        action(this)
    }

    /**
     * Always uses the selectable background and tap-to-open text. clickable only decides whether
     * the tap broadcast is attached, so during a request the widget looks the same but ignores
     * taps.
     */
    private fun buildKeyViews(
        context: Context,
        key: Key,
        widgetId: Int,
        clickable: Boolean
    ): RemoteViews {
        val title = getKeyTitle(key, context)
        val tapToOpen = context.getString(R.string.title_tap_to_open)
        return buildViews(
            context,
            title,
            tapToOpen,
            R.color.white,
            R.color.white,
            getKeyBackground(key, true)
        ) {
            if (clickable) {
                val intent = Intent(context, KeyWidgetProvider::class.java).apply {
                    action = "REQUEST_ACCESS_ACTION"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // PendingIntent matching ignores extras, so putting the whole intent, widget
                    // id included, into its data makes each widget's intent distinct. Without it,
                    // every widget would share one PendingIntent under request code 0, and
                    // FLAG_UPDATE_CURRENT would overwrite the widget id.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                val pendingIntent =
                    PendingIntent.getBroadcast(context, defaultCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                it.setOnClickPendingIntent(R.id.widget_item, pendingIntent)
            }
        }

    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, the standard widget broadcasts included, goes straight to
        // super.onReceive, which sends them on to onUpdate.
        if (intent.action == "REQUEST_ACCESS_ACTION") {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // With no Bluetooth adapter, or with Bluetooth off, the tap changes nothing and the
            // widget keeps its current views.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                val manager = AppWidgetManager.getInstance(context)
                // A missing default key or widget id ends handling quietly, before any listener is
                // registered.
                val defaultKey = Api.getDefaultKey(context) ?: return
                val widgetId =
                    intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (AppWidgetManager.INVALID_APPWIDGET_ID == widgetId) {
                    return
                }
                // The key views are rebuilt with no click, so further taps send nothing until the
                // clickable views come back.
                manager.updateAppWidget(widgetId, buildKeyViews(context, defaultKey, widgetId, false))
                // Each handled tap creates its own listener, and the listener unregisters itself
                // once a result arrives.
                val requestAccessListener = object : Api.RequestAccessListener {
                    // Keeps the title but shows the searching text on the disabled background for
                    // this key type.
                    override fun started() {
                        val title = getKeyTitle(defaultKey, context)
                        val searching = context.getString(R.string.title_search)
                        manager.updateAppWidget(
                            widgetId,
                            buildViews(
                                context,
                                title,
                                searching,
                                R.color.white,
                                R.color.white,
                                getKeyBackground(defaultKey, false),
                                ClearClickWhileSearching
                            )
                        )
                    }

                    override fun result(result: Api.RequestAccessResult) {
                        // Removing the listener first stops later requests from calling back into
                        // this widget's listener.
                        Api.removeRequesterListener(context, this)
                        // the first three results are errors
                        val (description, titleColorId, descriptionColorId) = when (result) {
                            Api.RequestAccessResult.UNKNOWN, Api.RequestAccessResult.UNIDENTIFIED,
                            Api.RequestAccessResult.EMPTY -> Triple(
                                context.getString(R.string.title_error),
                                R.color.red,
                                R.color.red
                            )
                            Api.RequestAccessResult.ACCEPTED -> Triple(
                                context.getString(R.string.title_accepted),
                                R.color.bluetooth_blue,
                                R.color.bluetooth_blue
                            )
                            Api.RequestAccessResult.GRANTED -> Triple(
                                context.getString(R.string.title_allowed),
                                R.color.green,
                                R.color.green
                            )
                            Api.RequestAccessResult.DENIED -> Triple(
                                context.getString(R.string.title_denied),
                                R.color.red,
                                R.color.red
                            )
                        }
                        val title = getKeyTitle(defaultKey, context)
                        manager.updateAppWidget(
                            widgetId,
                            buildViews(
                                context,
                                title,
                                description,
                                titleColorId,
                                descriptionColorId,
                                getKeyBackground(defaultKey, true),
                                ClearClickOnResult
                            )
                        )
                        // After 1000 ms the result view is replaced by the clickable key view,
                        // which turns taps back on. Handler() posts to the looper of the thread
                        // running this callback.
                        Handler().postDelayed({
                            manager.updateAppWidget(
                                widgetId, buildKeyViews(
                                    context,
                                    defaultKey,
                                    widgetId,
                                    true
                                )
                            )
                        }, 1000)
                    }
                }
                Api.addRequesterListener(context, requestAccessListener)
                // The listener is added before requestAccess, so a started callback is caught even
                // if it fires during the call.
                Api.requestAccess(context, defaultKey.id)
            }
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Each widget id gets its own views, though all of them show the same default key state.
        for (appWidgetId in appWidgetIds) {
            // A default key that validates to KeyAction.USE gets the clickable key view. Any other
            // validation result shows the invalid-key message with a click that opens the wallet.
            val views = Api.getDefaultKey(context)?.let { defaultKey ->
                if (defaultKey.validate() == KeyAction.USE) {
                    buildKeyViews(context, defaultKey, appWidgetId, clickable = true)
                } else {
                    val whenNotValid = context.getString(R.string.title_default_key_is_not_valid)
                    val toOpenWallet = context.getString(R.string.title_tap_to_open_wallet)
                    buildViews(
                        context,
                        whenNotValid,
                        toOpenWallet,
                        R.color.white,
                        R.color.white,
                        R.drawable.no_default_or_no_key_background,
                        OpenWalletOnInvalidKeyClick(this, context)
                    )

                }
            } ?: if (Api.getKeys(context).isEmpty()) {
                // Reached only when no default key is set. An empty key list shows the add prompt,
                // and its click opens the app.
                val noKey = context.getString(R.string.title_no_key)
                val tapToAdd = context.getString(R.string.title_tap_to_add)
                buildViews(
                    context,
                    noKey, tapToAdd,
                    R.color.white,
                    R.color.white,
                    R.drawable.no_default_or_no_key_background,
                    OpenAppClick(context)
                )
            } else {
                // Keys exist but none is the default, so the click leads to the wallet.
                val noDefaultKey = context.getString(R.string.default_key_is_not_set)
                val tapToOpen = context.getString(R.string.title_tap_to_open_wallet)
                buildViews(
                    context,
                    noDefaultKey,
                    tapToOpen,
                    R.color.white,
                    R.color.white,
                    R.drawable.no_default_or_no_key_background,
                    OpenWalletOnNoDefaultKeyClick(this, context)
                )
            }

            appWidgetManager.updateAppWidget(
                appWidgetId,
                views
            )
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }
}
