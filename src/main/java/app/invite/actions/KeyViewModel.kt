/*
 * Holds the key screen's state as LiveData that the request listener, the key observer and the
 * action classes write into. On creation it reads the default key id and shows either a
 * selected-key state or NoKeysState. It also registers a request-access listener and a key-change
 * observer, sets up the time-key notification texts, resets alarms, and syncs keys after a
 * one-second delay. onCleared removes the listener and the observer again. Every mobile QR code,
 * whether confirmed or decoded from an image, goes through processMobileQR, which may start an
 * internet key request whose result lands in qrValidationState.
 */
package app.invite.actions

import android.content.Context
import android.graphics.BitmapFactory
import app.animation.callbacks.getKoinInstance
import app.animation.callbacks.launchInViewModel
import app.barcode.BarcodeFrameDetector
import app.barcode.BluetoothStartedState
import app.barcode.KeyCheckingState
import app.barcode.KeyExistsState
import app.barcode.NoKeysState
import app.barcode.PermissionRequest
import app.barcode.QrStringResult
import app.barcode.QrValidationState
import app.barcode.ScanEventBase
import app.barcode.ScanOutcomeBase
import app.barcode.ScanRequestBase
import app.barcode.ScanResultBase
import app.barcode.ScanStateBase
import app.barcode.ScannerResetState
import app.barcode.SelectedKeyState
import app.barcode.TimeInvalidState
import app.lifecycle.LifecycleHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.dorbezo.acid.R
import org.lansaria.Api
import org.lansaria.access.key.Key
import org.lansaria.access.key.KeyAction
import org.lansaria.time_key.util.TimeKeyParams
import java.io.InputStream

class KeyViewModel(
    val appContext: Context,
    val qrDetector: BarcodeFrameDetector,
    val connectivity: LifecycleHandler,
    val firebase: Api.Firebase
) : ViewModel(), KoinComponent {

    val keyScreenState = MutableLiveData<ScanOutcomeBase>()
    val accessState = MutableLiveData<ScanEventBase>()
    val requestResultState = MutableLiveData<BluetoothStartedState>()
    val scannerState = MutableLiveData<ScanStateBase>()
    val qrValidationState = MutableLiveData<QrValidationState>()
    val keyStatusState = MutableLiveData<ScanResultBase>()
    val permissionRequestState = MutableLiveData<PermissionRequest>()
    val timeKeyState = MutableLiveData<ScanRequestBase>()
    /**
     * Read and cleared by RequestAccessListenerImpl, which logs one success event for the first
     * non-UNKNOWN result after the flag is set.
     */
    var awaitingRequestResult = false
    /**
     * Set when a QR code starts a key request and cleared by refreshKeyState. While it is true,
     * KeysObserver does not rebuild the screen for newly arrived keys.
     */
    var keyRequestInProgress = false
    /**
     * Taken from Api's default key at creation. KeysObserver sets it to null once that key no
     * longer exists, after which buildKeyState yields an empty SelectedKeyState.
     */
    var defaultKeyId: String? = null

    /**
     * Converts the result through its string form, so each RequestKeyResult needs a
     * BluetoothStartedState constant with the same name.
     */
    val onKeyRequestResult: (Api.RequestKeyResult) -> Unit = { result ->
        requestResultState.setValue(BluetoothStartedState.valueOf(result.toString()))
    }

    val onQrRequestResult: (Api.RequestKeyResult) -> Unit = { result ->
        when (result) {
            Api.RequestKeyResult.SUCCESS -> {
                qrValidationState.setValue(QrValidationState.SUCCESS)
            }
            Api.RequestKeyResult.REJECTED -> {
                qrValidationState.setValue(QrValidationState.REJECTED_QR_USED)
            }
            Api.RequestKeyResult.UNKNOWN -> {
                // UNKNOWN is shown as a server problem only when connectivity is ready. Otherwise
                // the cause is reported as no internet.
                if (connectivity.isReady()) {
                    qrValidationState.setValue(QrValidationState.UNKNOWN_SERVER_RESPONSE)
                } else {
                    qrValidationState.setValue(QrValidationState.NO_INTERNET)
                }
            }
            // other results are ignored
            else -> {}
        }
    }

    /**
     * A single instance, so onCleared() removes the same object that init added.
     */
    private val requestAccessListener: Api.RequestAccessListener by lazy {
        RequestAccessListenerImpl(this)
    }

    val keysObserver = KeysObserver(this)

    init {
        connectivity.reset()
        // Only a default key that exists sets the id. Otherwise it stays null and buildKeyState
        // falls back to an empty SelectedKeyState.
        Api.getDefaultKey(appContext)?.id?.let { defaultKeyId = it }
        keyScreenState.setValue(
            if (Api.getKeys(appContext).isNotEmpty()) {
                buildKeyState()
            } else {
                NoKeysState
            }
        )
        Api.addRequesterListener(
            appContext,
            requestAccessListener
        )
        Api.setFirebase(firebase)
        Api.firebase?.logKeysNumberOnlyOnce(appContext, Api.getKeys(appContext).size)
        Api.observeKeyChanges(keysObserver, viewModelScope)
        val channelId = appContext.getString(R.string.time_key_notification_channel_id)
        val channelName = appContext.getString(R.string.key_notification_title)
        val startText = appContext.getString(R.string.key_start_notification)
        val endText = appContext.getString(R.string.key_end_notification)
        val startFuture = appContext.getString(R.string.key_received_message)
        val endPast = appContext.getString(R.string.key_removed)
        val noDefault = appContext.getString(R.string.default_key_is_not_set)
        // The arguments are positional, so their order decides which text goes where. The
        // notification icon is the last argument.
        val params = TimeKeyParams(
            channelId,
            channelName,
            startText,
            endText,
            startFuture,
            endPast,
            noDefault,
            R.drawable.ic_notification
        )
        Api.enableIfNotTimeKeys(appContext, params)
        Api.resetAllAlarms()
        // The sync runs on IO after a one-second wait. If connectivity is not ready at that
        // moment, it is skipped rather than repeated in this code.
        launchInViewModel(Dispatchers.IO) {
            delay(1000)
            if (connectivity.isReady()) {
                Api.syncKeys()
            }
        }
    }

    /**
     * Clears keyRequestInProgress first, then rebuilds the screen from the current key list.
     * KeysObserver calls this after dropping a default key that has vanished.
     */
    fun refreshKeyState(): Job = launchInViewModel {
        keyRequestInProgress = false
        keyScreenState.setValue(
            if (Api.getKeys(appContext).isNotEmpty()) {
                buildKeyState()
            } else {
                NoKeysState
            }
        )
    }

    /**
     * Publishes KeyCheckingState first, so observers see the check begin. Then it publishes
     * QrStringResult carrying the id when no key has that id, or KeyExistsState when one does.
     */
    fun checkKeyExists(keyId: String) {
        keyStatusState.setValue(KeyCheckingState)
        if (!Api.keyExists(appContext, keyId)) {
            keyStatusState.setValue(QrStringResult(keyId))
        } else {
            keyStatusState.setValue(KeyExistsState)
        }
    }

    /**
     * A tap on the main button asks for access with the default key.
     */
    fun onViewClicked() {
        CheckKeyPermissionAction(this).execute()
    }

    /**
     * A confirmed link code, from qr= or id=, is processed as a mobile QR.
     */
    fun onConfirmed(key: String) {
        processMobileQR(key)
    }

    /**
     * Posts rather than sets the reset state, after the camera has been released.
     */
    fun resetScanner(): Job = launchInViewModel {
        qrDetector.releaseCamera()
        scannerState.postValue(ScannerResetState)
    }

    fun processMobileQR(mobileQR: String): Job = launchInViewModel {
        when (Api.checkMobileQR(mobileQR)) {
            // VALID starts the key request over the internet, and keyRequestInProgress stops
            // KeysObserver from rebuilding the screen when the key arrives.
            Api.MobileQRCheckResult.ALREADY_EXIST -> {
                qrValidationState.setValue(QrValidationState.ALREADY_EXIST)
            }
            Api.MobileQRCheckResult.VALID -> {
                qrValidationState.setValue(QrValidationState.VALID)
                keyRequestInProgress = true
                Api.requestKeyViaInternetAsync(
                    appContext,
                    mobileQR,
                    onQrRequestResult
                )
            }
            else -> {
                qrValidationState.setValue(QrValidationState.UNKNOWN)
            }
        }
    }

    /**
     * Closes both the given stream and its buffered wrapper. An image that cannot be decoded gives
     * null and is ignored without any state change.
     */
    fun scanQrFromStream(imageStream: InputStream) {
        imageStream.use { source ->
            source.buffered().use { stream ->
                BitmapFactory.decodeStream(stream)?.let { bmp ->
                    processMobileQR(qrDetector.readTextFromBitmap(bmp))
                    // Recycling right away is possible because processMobileQR receives only the
                    // decoded string, not the bitmap.
                    bmp.recycle()
                }
            }
        }
    }

    /**
     * True only when the default key exists and validates to USE. SHOW_PHONE_TIME_INVALID also
     * publishes TimeInvalidState; a null id, a missing key or any other action gives false.
     */
    fun isDefaultKeyUsable(): Boolean {
        return defaultKeyId?.let { id ->
            Api.getKey(appContext, id)?.let {
                when (it.validate()) {
                    KeyAction.USE -> true
                    KeyAction.SHOW_PHONE_TIME_INVALID -> {
                        timeKeyState.setValue(TimeInvalidState)
                        false
                    }
                    else -> false
                }
            }
        } ?: false
    }

    /**
     * Looks up defaultKeyId in the given list, which defaults to the current keys. No id or no
     * match gives SelectedKeyState with no arguments. For example, keys a and b with defaultKeyId
     * b give SelectedKeyState of key b.
     */
    fun buildKeyState(keys: List<Key> = Api.getKeys(appContext)): SelectedKeyState {
        return defaultKeyId?.let { id ->
            val selectedKey = keys.find { k -> k.id == id }
            selectedKey?.let { SelectedKeyState(it) } ?: SelectedKeyState()
        } ?: SelectedKeyState()
    }

    /**
     * Undoes what init set up: the connectivity handler, the request listener and the key-change
     * observer.
     */
    override fun onCleared() {
        connectivity.onDestroy()
        Api.removeRequesterListener(
            appContext,
            requestAccessListener
        )
        Api.removeKeyChangesObserver(keysObserver)
    }

    override fun getKoin(): Koin = getKoinInstance()
}
