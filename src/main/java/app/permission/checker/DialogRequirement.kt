/*
 * Wraps another requirement behind a confirmation dialog. The caller suspends until a button is
 * pressed. Only the positive button goes on to the wrapped requirement's own request, and that
 * request's result becomes this one's.
 */
package app.permission.checker

import android.app.Activity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.appcompat.app.AlertDialog

class DialogRequirement(
    private val requirement: Requirement,
    private val titleId: Int,
    private val positiveButtonId: Int,
    private val negativeButtonId: Int,
    private val scope: CoroutineScope
) : Requirement {
    override suspend fun requestPermission(activity: Activity, requestCode: Int): Boolean {
        return suspendCoroutine { continuation ->
            val builder = AlertDialog.Builder(activity).apply {
                setTitle(titleId)
                setPositiveButton(positiveButtonId) { _, _ ->
                    scope.launch {
                        // The wrapped request is itself suspending, so it runs in the given scope
                        // from the click callback, and the continuation resumes with its answer.
                        continuation.resume(requirement.requestPermission(activity, requestCode))
                    }
                }
                // Declining resumes with false, meaning nothing was launched, so
                // RequirementChecker counts it as failed at once.
                setNegativeButton(negativeButtonId) { _, _ ->
                    continuation.resume(false)
                }
                // dialog is not cancelable
                setCancelable(false)
            }
            builder.create().show()
        }
    }

    /**
     * Both checks defer to the wrapped requirement, and the result code is ignored.
     */
    override fun isFinished(): Boolean = requirement.isFinished()

    override fun isChecked(resultCode: Int): Boolean = isFinished()
}
