package app.scan.timeout

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.mobileid.bluetooth.BleScanner
import kotlin.math.pow

/**
 * How the phone picks the reader to ask for access.
 */
object WalletMode {
    /**
     * Distance in metres a reader may be away at power correction 0.
     */
    const val THRESHOLD = 1.0

    /**
     * Time from the start of the scan before the closest reader is taken.
     */
    const val SETTLE_MS = 300L

    class Candidate(val device: BluetoothDevice, val distance: Double, val threshold: Double)

    /**
     * Keeps the closest device within the threshold and hands it to resultCallback once the scan
     * has settled. The power correction (dB) moves the threshold: +20 makes it ten times farther.
     */
    class Scanner(
        powerCorrection: Int,
        var resultCallback: ((BluetoothDevice) -> Unit)?
    ) : ScanCallback() {
        private val startTime = SystemClock.elapsedRealtime()
        private val handler = Handler(Looper.getMainLooper())
        private val accept = Runnable { acceptCandidate() }
        val threshold = THRESHOLD * 10.0.pow(powerCorrection / 20.0)
        var candidate: Candidate? = null
            private set

        fun elapsedMs(): Long = SystemClock.elapsedRealtime() - startTime

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val distance = BleScanner.distance(result)
            val best = candidate
            if (distance > threshold || (best != null && best.distance <= distance)) return
            candidate = Candidate(result.device, distance, threshold)
            handler.removeCallbacks(accept)
            val wait = SETTLE_MS - elapsedMs()
            if (wait <= 0) acceptCandidate() else handler.postDelayed(accept, wait)
        }

        fun acceptCandidate() {
            handler.removeCallbacks(accept)
            val accepted = candidate ?: return
            candidate = null
            resultCallback?.invoke(accepted.device)
        }
    }
}
