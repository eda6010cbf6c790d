package stubs

import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services on the device: a Robolectric shadow of GoogleApiAvailability's
 * check, since the real one verifies Google's signature on the installed package. Play services count
 * as present when com.google.android.gms is installed at the version the client library needs.
 * Use with @Config(shadows = [PlayServices::class]).
 */
@Implements(GoogleApiAvailability::class)
class PlayServices {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        val installed = context.packageManager.getPackageInfo("com.google.android.gms", 0).longVersionCode
        if (installed >= GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) ConnectionResult.SUCCESS
        else ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }
}
