package org.lansaria

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import app.access.demand.DemandCallback
import app.access.demand.DemandResponse
import app.access.demand.DemandSuccess
import app.access.point.AccessPointService
import app.access.qr.QrCheckService
import app.key.KeyStore
import app.scan.timeout.ResultSource
import app.scan.timeout.Session
import app.session.SessionController
import app.timekey.refresh.Refresher
import app.timekey.storage.StorageCleaner
import app.timing.TimingService
import app.token.TokenProvider
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinApiExtension
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import org.lansaria.access.key.CompanyKey
import org.lansaria.access.key.EncryptedKey
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeysObserver
import org.lansaria.access.key.NetworkKey
import org.lansaria.access.key.PersonalKey
import org.lansaria.access.key.TimeKey
import org.lansaria.access.key_sort.KeySort
import org.lansaria.access.nfc.NfcAccessService
import org.lansaria.access.screen_on.ScreenOnService
import org.lansaria.time_key.util.TimeKeyParams
import org.lansaria.time_key.web_service.TimeKeyRequestBody
import org.lansaria.time_key.web_service.TimeKeyWebService

/**
 * Entry point of the access library: keys, access requests, key demands and settings.
 *
 * Links (all on the indexing link, R.string.indexing_link):
 * - demand: `<indexing_link>/demand?demand_id=<id>&name=<customer>`; the demand id is made once
 *   per installation and kept.
 * - invite: `<indexing_link>/invite?name=<customer>` (or host `invite`); parseInvitationUrl answers
 *   it with the demand link for that customer.
 * - accept: `<indexing_link>/accept?mobile_id=<hex>[&profile_id=<int>][&name=<key name>]` (or host
 *   `accept`); parseAcceptUrl stores a CompanyKey when profile_id is given, else a PersonalKey.
 */
@OptIn(KoinApiExtension::class)
object Api : KoinComponent {

    interface RequestAccessListener {
        fun started()
        fun result(result: RequestAccessResult)
    }

    /** Same order as Session.AuthStatus. */
    enum class RequestAccessResult { UNKNOWN, UNIDENTIFIED, EMPTY, ACCEPTED, GRANTED, DENIED }

    enum class RequestKeyResult { SUCCESS, REJECTED, ALREADY_EXIST, NO_MASTERCARD, NO_KEY_LEFT, UNKNOWN }

    enum class MobileQRCheckResult { INVALID, VALID, ALREADY_EXIST }

    class Firebase(private val analytics: FirebaseAnalytics) {
        fun logEvent(name: String, params: Bundle) {
            analytics.logEvent(name, params)
        }

        /** Logs the number of keys the first time it is called on this installation. */
        fun logKeysNumberOnlyOnce(context: Context, count: Int) {
            val settings = settings(context)
            if (settings.getBoolean(KEYS_NUMBER_LOGGED, false)) return
            logEvent("mobile_id_keys_number", Bundle().apply { putInt("number", count) })
            settings.edit().putBoolean(KEYS_NUMBER_LOGGED, true).apply()
        }
    }

    private const val SETTINGS = "org.lansaria.settings"
    private const val POWER_CORRECTION = "power_correction"
    internal const val SCREEN_ON_ENABLED = "screen_on_enabled"
    internal const val SCREEN_ON_TEXT = "screen_on_text"
    internal const val SCREEN_ON_ERROR_TEXT = "screen_on_error_text"
    internal const val SCREEN_ON_ICON_ID = "screen_on_icon_id"
    internal const val SCREEN_ON_ICON_NAME = "screen_on_icon_name"
    private const val NFC_ENABLED = "nfc_enabled"
    private const val DEMAND_ID = "demand_id"
    private const val KEYS_NUMBER_LOGGED = "keys_number_logged"

    internal fun settings(context: Context): SharedPreferences =
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)

    private val scope: CoroutineScope = MainScope()
    private val requesterListeners = CopyOnWriteArrayList<RequestAccessListener>()
    private val keysObservers = CopyOnWriteArrayList<KeysObserver>()

    /** The key the next access request uses; null lets the resolver take the default key. */
    internal var keyIdForRequest: String? = null

    var firebase: Firebase? = null
        private set

    fun setFirebase(firebase: Firebase) {
        this.firebase = firebase
    }

    fun setKeyForRequest(id: String?) {
        keyIdForRequest = id
    }

    // keys

    fun getKeys(context: Context, sort: KeySort? = null): List<Key> {
        val keys = KeyStore.query(context)
        return sort?.sortKeys(keys) ?: keys
    }

    fun getKey(context: Context, id: String): Key? = KeyStore.findKey(context, id)

    fun getDefaultKey(context: Context): Key? = KeyStore.query(context).firstOrNull { it.isDefault }

    fun keyExists(context: Context, id: String): Boolean = KeyStore.findKey(context, id) != null

    suspend fun removeKey(context: Context, id: String) {
        get<StorageCleaner>().clearKey(id)
    }

    /** Saves a renamed key or a changed default flag; a default key unsets the others. */
    suspend fun updateKey(context: Context, key: Key, defaultChanged: Boolean) {
        KeyStore.save(context, key, true)
    }

    fun observeKeyChanges(observer: Observer<List<Key>>, scope: CoroutineScope) {
        keysObservers.add(KeysObserver(observer, scope))
    }

    fun removeKeyChangesObserver(observer: Observer<List<Key>>) {
        keysObservers.removeAll { it.observer == observer }
    }

    /** Called by KeyStore after every change. */
    internal fun keysChanged(keys: List<Key>) {
        keysObservers.forEach { entry ->
            entry.scope.launch(Dispatchers.Main) { entry.observer.onChanged(keys) }
        }
    }

    // access requests

    fun addRequesterListener(context: Context, listener: RequestAccessListener) {
        requesterListeners.add(listener)
    }

    fun removeRequesterListener(context: Context, listener: RequestAccessListener) {
        requesterListeners.remove(listener)
    }

    /**
     * Asks the nearest reader for access with the given key (or the one chosen by
     * setKeyForRequest, or else the default key). Call on the main thread; listeners hear
     * started() and then result() on it.
     */
    fun requestAccess(context: Context, keyId: String? = null) {
        if (keyId != null) keyIdForRequest = keyId
        get<AccessPointService>().request(object : DemandCallback {
            override fun started() {
                requesterListeners.forEach { it.started() }
            }

            override fun found() {
                // the listeners hear only the start and the result
            }

            override fun result(authStatus: Session.AuthStatus) {
                val result = RequestAccessResult.values()[authStatus.ordinal]
                requesterListeners.forEach { it.result(result) }
            }
        })
    }

    // key demands

    fun checkMobileQR(qr: String): MobileQRCheckResult =
        get<QrCheckService> { parametersOf(scope) }.checkQrCode(qr)

    fun requestKeyViaInternetAsync(context: Context, qr: String, callback: (RequestKeyResult) -> Unit) {
        scope.launch {
            val response = get<QrCheckService> { parametersOf(scope) }.fetchDemand(qr)
            storeDemand(context, response, callback)
        }
    }

    fun requestKeyViaBluetoothAsync(context: Context, force: Boolean, callback: (RequestKeyResult) -> Unit) {
        scope.launch {
            val response = get<ResultSource>().fetch(force)
            storeDemand(context, response, callback)
        }
    }

    private fun storeDemand(context: Context, response: DemandResponse, callback: (RequestKeyResult) -> Unit) {
        if (response is DemandSuccess) {
            val key = when (response.keyPrefix) {
                "E" -> EncryptedKey(mobileId = response.keyHex)
                "N" -> NetworkKey(mobileId = response.keyHex)
                else -> PersonalKey(mobileId = response.keyHex)
            }
            KeyStore.save(context, key)
        }
        callback(response.result)
    }

    // links

    private val MOBILE_ID = Regex("([0-9a-fA-F]{2})+")

    private fun Uri.isLink(kind: String) = pathSegments.contains(kind) || kind == host

    fun parseAcceptUrl(context: Context, uri: Uri): Boolean {
        val mobileId = uri.getQueryParameter("mobile_id")
        if (!uri.isLink("accept") || mobileId == null || !MOBILE_ID.matches(mobileId)) return false
        val name = uri.getQueryParameter("name")
        val profileId = uri.getQueryParameter("profile_id")
        val key = if (profileId != null) {
            val id = profileId.toIntOrNull() ?: return false
            CompanyKey(CompanyKey.storageId(id), mobileId, name ?: CompanyKey.DEFAULT_KEY_NAME, profileId = id)
        } else {
            PersonalKey(mobileId = mobileId, name = name ?: PersonalKey.DEFAULT_KEY_NAME)
        }
        KeyStore.save(context, key)
        return true
    }

    fun parseInvitationUrl(context: Context, indexingLink: String, uri: Uri): Uri? {
        val customerName = uri.getQueryParameter("name")
        if (!uri.isLink("invite") || customerName.isNullOrBlank()) return null
        return prepareDemandUrl(context, indexingLink, customerName)
    }

    fun prepareDemandUrl(context: Context, indexingLink: String, customerName: String): Uri =
        Uri.parse(indexingLink).buildUpon()
            .appendPath("demand")
            .appendQueryParameter("demand_id", demandId(context))
            .appendQueryParameter("name", customerName)
            .build()

    private fun demandId(context: Context): String {
        val settings = settings(context)
        return settings.getString(DEMAND_ID, null) ?: UUID.randomUUID().toString().also {
            settings.edit().putString(DEMAND_ID, it).apply()
        }
    }

    // settings

    fun getPowerCorrection(context: Context): Int = settings(context).getInt(POWER_CORRECTION, 0)

    fun setPowerCorrection(context: Context, value: Int) {
        settings(context).edit().putInt(POWER_CORRECTION, value).apply()
    }

    fun isRequestAccessByScreenOnEnabled(context: Context): Boolean =
        settings(context).getBoolean(SCREEN_ON_ENABLED, false)

    /**
     * While enabled, a foreground service (notification with text and icon) requests access each
     * time the screen turns on, and shows errorText when a request fails.
     */
    fun requestAccessByScreenOn(
        context: Context,
        enable: Boolean,
        text: String,
        errorText: String,
        iconId: Int,
        iconName: String
    ) {
        settings(context).edit()
            .putBoolean(SCREEN_ON_ENABLED, enable)
            .putString(SCREEN_ON_TEXT, text)
            .putString(SCREEN_ON_ERROR_TEXT, errorText)
            .putInt(SCREEN_ON_ICON_ID, iconId)
            .putString(SCREEN_ON_ICON_NAME, iconName)
            .apply()
        val intent = Intent(context, ScreenOnService::class.java)
        if (enable) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.stopService(intent)
        }
    }

    fun isRequestAccessViaNFCAvailable(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

    fun isRequestAccessViaNFCEnabled(context: Context): Boolean =
        settings(context).getBoolean(NFC_ENABLED, false)

    /** Turns the card-emulation service that hands the default key to NFC readers on or off. */
    fun requestAccessViaNFC(context: Context, enable: Boolean) {
        settings(context).edit().putBoolean(NFC_ENABLED, enable).apply()
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, NfcAccessService::class.java),
            if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    // time keys

    private var timeKeysEnabled = false

    /** Keeps the notification texts; the first call after a launch registers this phone for time keys. */
    fun enableIfNotTimeKeys(context: Context, params: TimeKeyParams) {
        params.save(context)
        if (timeKeysEnabled) return
        timeKeysEnabled = true
        scope.launch {
            try {
                get<Refresher>().refresh(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** Schedules the start and end alarms of every stored time key. */
    fun resetAllAlarms() {
        KeyStore.query(get()).filterIsInstance<TimeKey>().forEach {
            get<TimingService> { parametersOf(it) }.schedule()
        }
    }

    /**
     * Fetches this phone's time keys: new and changed ones are stored (a changed one keeps its
     * name, colour and default flag), ones the server no longer lists are removed; with notify
     * both are announced. False when the server cannot be asked or refuses.
     */
    suspend fun syncKeys(notify: Boolean = true): Boolean {
        try {
            val context = get<Context>()
            val session = get<SessionController>()
            val tokenProvider = get<TokenProvider>()
            if (tokenProvider.token.isEmpty()) tokenProvider.refreshToken()
            val response = get<TimeKeyWebService>()
                .getKeys(TimeKeyRequestBody(tokenProvider.token))
            val result = response.result
            if (response.error != null || result == null) return false
            val params = if (notify) TimeKeyParams.load(context) else null
            val stored = KeyStore.query(context).filterIsInstance<TimeKey>()
            val received = result.keys.map { it.toTimeKey(result.serverTime) }
            for (key in received) {
                val old = stored.firstOrNull { it.id == key.id }
                if (old == null) {
                    session.applyTimeKey(key)
                    params?.let { session.showMessage(it.startFuture) }
                } else if (old.mobileId != key.mobileId || old.dateFrom != key.dateFrom || old.dateTill != key.dateTill) {
                    key.name = old.name
                    key.color = old.color
                    key.isDefault = old.isDefault
                    session.applyTimeKey(key)
                }
            }
            stored.filter { old -> received.none { it.id == old.id } }.forEach {
                session.updateState(it.id, false)
                params?.let { p -> session.showMessage(p.endPast) }
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
