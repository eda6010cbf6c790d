package app.barcode

/**
 * Access request progress: a state for each Api.RequestAccessResult (see RequestAccessListenerImpl)
 * and RequestStartedState for the started request.
 */
sealed class ScanEventBase

object RequestUnknownState : ScanEventBase()

object RequestUnidentifiedState : ScanEventBase()

class KeyAvailabilityState(val available: Boolean) : ScanEventBase()

object RequestAcceptedState : ScanEventBase()

object RequestGrantedState : ScanEventBase()

object RequestDeniedState : ScanEventBase()

object RequestStartedState : ScanEventBase()
