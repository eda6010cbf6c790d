package app.barcode

/**
 * Access request progress. The results follow the positions of Api.RequestAccessResult (see
 * RequestAccessListenerImpl), NfcLoadingState is the started request.
 */
sealed class ScanEventBase

object NfcAccessEnabledState : ScanEventBase()

object NfcAccessGrantedState : ScanEventBase()

class KeyAvailabilityState(val available: Boolean) : ScanEventBase()

object NfcDisabledState : ScanEventBase()

object NfcAccessDeniedState : ScanEventBase()

object NfcUnavailableState : ScanEventBase()

object NfcLoadingState : ScanEventBase()
