/*
 * Turns a key scan into one suspending call: fetch loads the stored keys, installs a scan handler
 * on the shared default ScanManager, and suspends until the handler reports through
 * KeyRequestCallback. The callback resumes the coroutine with a DemandSuccess or a DemandFailure,
 * and it vibrates briefly when a reader is found if the caller asked for that.
 */
package app.scan.timeout

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import app.access.demand.DemandFailure
import app.access.demand.DemandResponse
import app.access.demand.DemandSuccess
import app.key.KeyStore
import app.scan.bluetooth.ScanManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.lansaria.Api
import org.lansaria.bluetooth.Transport

class KeyRequester(val context: Context) : ResultSource {
    /**
     * Does not throw for a busy manager or a failed handler setup: both come back as DemandFailure
     * with REJECTED, because Fault code 1 falls to the else branch of the code mapping in
     * onResult.
     */
    override suspend fun fetch(
        vibrate: Boolean
    ): DemandResponse =
        suspendCoroutine { continuation ->
            val keys
                    = KeyStore.KeyRepository.getKeys(context)
            val callback
                    = KeyRequestCallback(continuation,this,vibrate)
            val manager = ScanManager.Holder.DEFAULT
            // Only one scan may run at a time
            if (manager.handler == null) {
                try {
                    manager.handler = ScanManager.ScanHandler(
                        context,
                        keys,
                        callback,
                    )
                } catch (e:Exception) {
                    callback.onResult(
                        "",null,
                        Transport.Fault(
                            1,
                        e.toString()
                        )
                    )

                }
            } else {
                // A scan already running fails this request at once, as fault code 1 (REJECTED).
                callback.onResult("", null, Transport.Fault(1, "Scan already running"))
            }
        }
    /**
     * Holds the continuation of one fetch call, so onResult must run at most once per callback,
     * because resuming a suspendCoroutine continuation twice throws IllegalStateException.
     */
    class KeyRequestCallback(
        private val continuation:Continuation<DemandResponse>,
        private val requester: KeyRequester,
        private val vibrate: Boolean
    ): ScanManager.ScanListener{
        override fun start() {
        }
        override fun found() {
            val context = requester.context
            // Buzzes for 60 ms: API 26 and later need a VibrationEffect, and older versions use
            // the plain duration overload.
            if (vibrate) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                        VibrationEffect.createOneShot(
                            60,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(60)
                }
            }
        }
        override fun onResult(
            keyPrefix: String,
            keyHex: String?,
            error: Transport.Fault?
        ) {
            // No key back is a failure; with no fault (the reader sent an empty ID) it is REJECTED.
            if (keyHex == null) {
                // Fault codes 7, 9 and 10 each map to their own result, and a null fault or any
                // other code, such as 1, gives REJECTED.
                continuation.resume(DemandFailure(
                    when (error?.code) {
                        7 -> Api.RequestKeyResult.UNKNOWN
                        9 -> Api.RequestKeyResult.NO_MASTERCARD
                        10 -> Api.RequestKeyResult.NO_KEY_LEFT
                        else -> Api.RequestKeyResult.REJECTED
                    }
                ) )
            } else if (!KeyStore.KeyRepository.hasKey(
                    requester.context,
                    keyPrefix
                )
            ) {
                // A returned key counts as new only if no key with this prefix is stored yet, and
                // the prefix and hex are handed back, not saved here.
                continuation.resume(DemandSuccess(
                    Api.RequestKeyResult.SUCCESS,
                    keyPrefix, keyHex
                ) )
            } else {
                continuation.resume(DemandFailure(Api.RequestKeyResult.ALREADY_EXIST))
            }
        }
    }
}
