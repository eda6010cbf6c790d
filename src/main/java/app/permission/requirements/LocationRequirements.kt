/*
 * Describes what location-based scanning needs: Bluetooth on, the GPS provider on and fine
 * location permission granted. getCheckers supplies the steps that can bring about a missing
 * requirement: the Bluetooth checker, then a dialog wrapping the location-mode checker with its
 * title and button strings. getPermissions lists the runtime permission to request, and isGranted
 * checks all three conditions together.
 */
package app.permission.requirements

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import app.permission.checker.BluetoothRequirement
import app.permission.checker.DialogRequirement
import app.permission.checker.LocationRequirement
import app.permission.checker.PermissionChecker
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R

open class LocationRequirements(

        private val context : Context,

        private val scope : CoroutineScope

) : PermissionSource {

    override fun getCheckers(): Array<PermissionChecker> = arrayOf(

        BluetoothRequirement,

        DialogRequirement(

            LocationRequirement(context),
            R.string.title_dialog_location_mode,
            R.string.title_enable,
            R.string.title_cancel,
            scope
        )
    )

    /**
     * Short-circuits in order: a missing or disabled Bluetooth adapter returns false before the
     * location service is queried.
     */
    override fun isGranted(): Boolean {

        // Check bluetooth be enabled
        // GPS be enabled
        // Location permissions be granted
        return BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
                && (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun getPermissions() = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}
