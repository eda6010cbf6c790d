package app.permission.checker

import android.app.Activity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.appcompat.app.AlertDialog

class DialogRequirement(
    private val service: Requirement,
    private val titleId: Int,
    private val messageId: Int,
    private val buttonId: Int,
    private val scope: CoroutineScope
) : Requirement {
    override suspend fun requestPermission(activity: Activity, requestCode: Int): Boolean {
        // Suspends until one of the two callbacks resumes; each run ends exactly one of them.
        return suspendCoroutine { continuation ->
            val builder = AlertDialog.Builder(activity).apply {
                setTitle(titleId)
                setPositiveButton(messageId) { _, _ ->
                    scope.launch {
                        // Launched because the wrapped requestPermission suspends and the callback
                        // cannot.
                        continuation.resume(service.requestPermission(activity, requestCode))
                    }
                }
                setNegativeButton(buttonId) { _, _ ->
                    continuation.resume(false)
                }
                // dialog is not cancelable
                setCancelable(false)
            }
            builder.create().show()
        }
    }

    /**
     * Delegating lets the checker skip the dialog when the wrapped requirement is already
     * satisfied.
     */
    override fun isFinished(): Boolean = service.isFinished()

    override fun isChecked(reqCode: Int): Boolean = isFinished()
}
