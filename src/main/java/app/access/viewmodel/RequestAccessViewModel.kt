package app.access.viewmodel

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.access.model.BatteryOptimizationActivityLocation
import app.access.model.RequestViaEmail
import app.access.model.state.AccessState
import app.access.model.state.LocationAvailableState
import app.access.model.state.LocationUnavailableState
import app.access.model.state.NfcState
import app.access.model.state.ScreenOnDisabledState
import app.access.model.state.ScreenOnState
import app.animation.callbacks.getKoinInstance
import app.animation.callbacks.launchInViewModel
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.dorbezo.acid.R
import org.lansaria.Api
import java.util.Locale

/**
 * The view model of the request access feature
 */
class RequestAccessViewModel(
    val context: Context
) : ViewModel(), KoinComponent {
    // Battery optimization activity of this device's brand, or null when the brand is unknown or the activity can't be resolved
    private val batteryOptimizationLocation: BatteryOptimizationActivityLocation? by lazy {
        // Compared in lowercase against the entries of battery_optimization_devices.
        val brand = Build.BRAND.lowercase(Locale.getDefault())
        val knownBrands = context
            .resources
            .getStringArray(R.array.battery_optimization_devices)

        var location: BatteryOptimizationActivityLocation? = null
        if(knownBrands.contains(brand)) {
            val brandLowerCase = Build.BRAND.lowercase(Locale.getDefault())

            // Package and class names come from string resources named brand plus suffix; every
            // listed brand needs both, since getIdentifier returns 0 for a missing name.
            val packageName = context
                .getString(
                    context
                        .resources
                        .getIdentifier(
                            brandLowerCase + context.getString(R.string.pkg_battery_opt_sufix),
                            "string",
                            context.packageName
                        )
                )

            val className = context
                .getString(
                    context.resources.getIdentifier(
                        brandLowerCase + context.getString(R.string.cls_battery_opt_sufix),
                        "string",
                        context.packageName
                    )
                )

            val intent = Intent().apply {
                component = ComponentName(packageName, className)
            }

            // Kept only if the component resolves on this device, so the UI never points to an
            // activity that isn't installed.
            val resolveInfo = intent.resolveActivityInfo(context.packageManager, 0)
            if(resolveInfo != null) {
                location =  BatteryOptimizationActivityLocation(
                    packageName,
                    className
                )
            }
        }

        // Computed once on first access, which happens in init, then reused for the view model's
        // lifetime.
        location
    }

    /**
     * State of request access by screen on
     *
     * This is an immutable state, you should not change the value of this property directly.
     * To change its value you should use the [launchAccessToggle] function
     */
    val accessState = MutableLiveData<ScreenOnState>()

    /**
     * The location of battery optimization to be accessed
     * that the user must be make battery optimization decisions
     */
    val locationState = MutableLiveData<AccessState>()

    /**
     * The state of NFC
     */
    val nfcState = MutableLiveData<NfcState>()

    /**
     * The power correction status.
     */
    val powerCorrection = MutableLiveData(Api.getPowerCorrection(context))
    /**
     * Stored through Api before powerCorrection changes, so observers only see a value that was
     * already saved.
     */
    fun setPowerCorrection(value: Int) = launchInViewModel {
        Api.setPowerCorrection(context, value)
        powerCorrection.value = value
    }

    /**
     * Init of the view model class
     */
    init {
        // Apply screen on state
        accessState.setValue(
            if(Api.isRequestAccessByScreenOnEnabled(context))
                ScreenOnState.ENABLE
            else ScreenOnState.DISABLE
        )

        // Apply location state
        if(batteryOptimizationLocation == null) {
            // Without a resolvable battery optimization activity there is nothing to offer.
            locationState.value = LocationUnavailableState

        } else if(accessState.value != ScreenOnState.ENABLE) {
            // Battery optimization is only offered while screen-on access is enabled.
            locationState.value = ScreenOnDisabledState

        } else if(batteryOptimizationLocation != null) {
            locationState.setValue(
                LocationAvailableState(batteryOptimizationLocation!!)
            )
        }

        // Apply nfc state
        val nfcAvailable = Api.isRequestAccessViaNFCAvailable(context)
        // When NFC access is unavailable the enabled flag is never read.
        if (nfcAvailable) {
            val nfcEnabled = Api.isRequestAccessViaNFCEnabled(context)
            if (nfcEnabled) {
                nfcState.value = NfcState.ENABLED
            } else {
                nfcState.value = NfcState.DISABLED
            }
        } else {
            nfcState.value = NfcState.UNAVAILABLE
        }
    }

    /**
     * The request by screen on attribute
     */
    fun updateScreenOnAccess(
        enable: Boolean,
        notificationText: String,
        errorNotificationText: String,
        iconId: Int,
    ) {
        // Api receives both the numeric drawable id and its full resource name, e.g.
        // "package:drawable/name".
        val imageName = context.resources.getResourceName(iconId)

        Api.requestAccessByScreenOn(
            context,
            enable,
            notificationText, errorNotificationText,
            iconId, imageName
        )

        // The flag is read back from Api instead of trusting `enable`, so locationState follows
        // what was actually applied.
        val isEnabled = Api.isRequestAccessByScreenOnEnabled(context)
        // With no battery optimization activity, locationState keeps the value set in init.
        if(batteryOptimizationLocation != null) {
            locationState.setValue(
                if (isEnabled) LocationAvailableState(batteryOptimizationLocation!!)
                else ScreenOnDisabledState
            )
        }
    }

    /**
     * This method do the screen on access toggle.
     * The parameters are used to customize notification.
     * @param checked is true when the request access by screen on is enabled, false otherwise.
     * @param notificationTextId the text id in R.string that will be used to show the notification
     * @param errorNotificationTextId the text id in R.string tha will be used to show the error notification
     * @param imageId the image R.drawable id used to show the notification
     */
    fun launchAccessToggle(
        checked: Boolean,
        notificationTextId: Int,
        errorNotificationTextId: Int,
        imageId: Int,
    ) = launchInViewModel {
        val notificationText = context.getString(notificationTextId)
        val errorNotificationText = context.getString(errorNotificationTextId)
        // Unchecking needs no checks; only enabling requires Bluetooth on, the GPS provider on and
        // fine location permission.
        var accessAvailable = true

        if(checked) run link@{
            accessAvailable = false
            val bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter()

            // No adapter or Bluetooth off leaves accessAvailable false.
            if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return@link

            val locationManager = context
                .getSystemService(
                    Context.LOCATION_SERVICE
                ) as LocationManager

            if(!locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER
                )
                || ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) return@link

            accessAvailable = true
        }

        // A failed prerequisite turns screen-on access off in Api and reports
        // DISABLE_IN_PHONE_SETTINGS, distinct from a user-chosen DISABLE.
        if(!accessAvailable) {
            accessState.value = ScreenOnState.DISABLE_IN_PHONE_SETTINGS
            updateScreenOnAccess(
                false,
                notificationText,
                errorNotificationText,
                imageId
            )
            return@launchInViewModel
        }

        // accessState is set before updateScreenOnAccess changes locationState.
        if(checked)
            accessState.value = ScreenOnState.ENABLE
        else
            accessState.value = ScreenOnState.DISABLE

        updateScreenOnAccess(
            checked,
            notificationText,
            errorNotificationText,
            imageId
        )
    }

    override fun getKoin(): Koin = getKoinInstance()

    /**
     * The request access by e-mail state
     */
    val emailRequest = MutableLiveData<RequestViaEmail>()
}
