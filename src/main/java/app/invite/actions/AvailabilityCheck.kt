/*
 * Works out the scanner state by running checks in a fixed order, setting presenter.scannerState
 * for the first one that fails and returning at once, so a device failing several checks reports
 * only the earliest.
 */
package app.invite.actions

import android.os.Build
import app.barcode.CameraUnavailableState
import app.barcode.HuaweiUnsupportedState
import app.barcode.ReadyState
import app.barcode.ServicesUnavailableState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class AvailabilityCheck(private val presenter: KeyViewModel) {
    suspend fun execute(){
        if(!presenter.connectivity.isReady()){
            presenter.scannerState.value = ServicesUnavailableState
            return
        }
        // On Huawei devices scanning is reported as unsupported when Google Play services
        // are missing, disabled or invalid
        if(Build.MANUFACTURER.equals("HUAWEI", true) &&
            (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(presenter.appContext)
                    in listOf(ConnectionResult.SERVICE_MISSING,
                              ConnectionResult.SERVICE_DISABLED,
                              ConnectionResult.SERVICE_INVALID))){
            presenter.scannerState.value = HuaweiUnsupportedState
            return
        }
        // The detector check runs only after connectivity and the Huawei check have passed.
        if(!presenter.qrDetector.isAvailable()){
            presenter.scannerState.value = CameraUnavailableState
            return
        }
        // Reached only when every earlier check passed.
        presenter.scannerState.value = ReadyState
    }
}
