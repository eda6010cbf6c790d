/*
 * Treats the GPS location provider being on as a requirement. It sends the user to the system
 * location settings screen and rechecks the provider afterwards.
 */
package app.permission.checker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

class LocationRequirement(
    private val context: Context
) : Requirement {
    override suspend fun requestPermission(activity: Activity, requestCode: Int): Boolean {
        activity.startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            requestCode
        )
        // True means a screen was launched, so the outcome arrives later through the activity
        // result with this request code.
        return true
    }

    /**
     * Only the GPS provider is tested, so network location alone leaves this unmet.
     */
    override fun isFinished(): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )

    override fun isChecked(resultCode: Int): Boolean = isFinished()
}
