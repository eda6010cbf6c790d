package app.barcode

import android.hardware.Camera
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Scanner availability and camera progress.
 */
sealed class ScanStateBase

object ServicesUnavailableState : ScanStateBase()

object HuaweiUnsupportedState : ScanStateBase()

object CameraUnavailableState : ScanStateBase()

object ReadyState : ScanStateBase()

object ScanStarted : ScanStateBase()

object ScannerResetState : ScanStateBase()

class CameraReadyState(val camera: Camera) : ScanStateBase()

class DetectionsEvent(val found: Boolean) : ScanStateBase()

/**
 * Play services are not usable; code is the GoogleApiAvailability result for api's error dialog.
 */
class PlayServicesState(val api: GoogleApiAvailability, val code: Int) : ScanStateBase()
