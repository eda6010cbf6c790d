/*
 * Runs one access request in two phases that share this object's fields: an LE scan guarded by a
 * ScanRequest.TimeoutHandler, then, once connect receives a device, an RFCOMM session guarded by a
 * SessionRequest.SessionHandler. Both phases report through one wrapped callback, which also
 * releases the open session. cancel checks which handler is set to decide which phase to end. The
 * scan itself is held in the global scanner field, so stopScanning affects whichever scan was
 * started last.
 */
package app.access.point

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Context
import app.access.demand.DemandCallback
import app.animation.callbacks.scanner
import app.animation.callbacks.stopScanning
import app.bluetooth.link.BluetoothTransport
import app.bluetooth.link.Session
import app.bluetooth.link.SessionGuard
import app.bluetooth.link.protocol.AccessRequest
import app.scan.timeout.ScanRequest
import app.scan.timeout.Session.AuthStatus
import app.scan.timeout.SessionRequest
import app.scan.timeout.WalletMode
import org.lansaria.Api
import org.lansaria.bluetooth.Transport

/**
 * Asks the closest reader for access: an LE scan picks the reader, an RFCOMM session hands it the
 * key MobileIdResolver chooses. Call on the main thread; the callback hears started(), found() once
 * a reader is picked, and result() exactly once, all on the main thread.
 */
class AccessPointService(private val context: Context) {
    private var scanHandler: ScanRequest.TimeoutHandler? = null
    /**
     * Non-null only after a device was found; request resets it, so cancel can tell the scan phase
     * from the session phase.
     */
    private var sessionHandler: SessionRequest.SessionHandler? = null
    private var session: Session? = null

    fun request(callback: DemandCallback) {
        val done = object : DemandCallback {
            override fun found() = callback.found()

            override fun started() = callback.started()

            // Releasing here means every ending, whether timeout, cancel or a reader answer,
            // closes the link before the caller hears the result.
            override fun result(authStatus: AuthStatus) {
                session?.release()
                session = null
                callback.result(authStatus)
            }
        }
        val handler = ScanRequest.TimeoutHandler(done)
        scanHandler = handler
        sessionHandler = null
        done.started()
        // Stops any earlier scan still held in the global scanner before a new one replaces it.
        stopScanning()
        val leScanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
        // Without an adapter or LE scanner the request ends at once, and no timeout is posted.
        if (leScanner == null) {
            handler.complete(AuthStatus.UNKNOWN)
            return
        }
        val current = WalletMode.Scanner(Api.getPowerCorrection(context)) { connect(it, handler, done) }
        scanner = current
        leScanner.startScan(
            null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            current
        )
        handler.postDelayed(handler.timeout, ScanRequest.TIMEOUT_MILLIS)
    }

    /**
     * Ends a running request as UNKNOWN.
     */
    fun cancel() {
        val current = sessionHandler
        if (current != null) {
            current.complete(AuthStatus.UNKNOWN)
        } else {
            scanHandler?.cancel()
            stopScanning()
            scanHandler?.complete(AuthStatus.UNKNOWN)
        }
    }

    private fun connect(device: BluetoothDevice, scan: ScanRequest.TimeoutHandler, done: DemandCallback) {
        // A device reported after the scan was cancelled or already completed is ignored, so no
        // session opens late.
        if (scan.cancelled || scan.result != null) return
        // The scan timeout is removed so it cannot end the request while the session phase runs
        // under its own timeout.
        scan.removeCallbacks(scan.timeout)
        stopScanning()
        done.found()
        val handler = SessionRequest.SessionHandler(done)
        sessionHandler = handler
        handler.postDelayed(handler.timeout, SessionRequest.TIMEOUT_MILLIS)
        try {
            val link = Session(BluetoothTransport.open(context, device, SessionGuard()))
            session = link
            val request = AccessRequest(handler, context)
            link.listeners = arrayListOf<Session.Listener>(request)
            link.submit(request)
        } catch (fault: Transport.Fault) {
            handler.complete(AuthStatus.UNKNOWN)
        }
    }
}
