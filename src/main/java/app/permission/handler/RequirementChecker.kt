/*
 * Runs a list of requirements one at a time behind a single suspending call. checkAll keeps the
 * unmet ones and suspends. checkOne launches each request, and handleResult, fed activity results,
 * records failures and advances the shared index until finish resumes the caller with whether none
 * failed.
 */
package app.permission.handler

import android.app.Activity
import app.permission.checker.Requirement
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RequirementChecker(
    private val activity: Activity,
    private val requestCode: Int,
    private val scope: CoroutineScope
) : PermissionHandler {
    private var requirements = arrayOf<Requirement>()
    private var index = 0

    private val failed = ArrayList<Requirement>()
    private var continuation: Continuation<Boolean>? = null

    override suspend fun handleResult(requestCode: Int, resultCode: Int) {
        // Results for other request codes, or ones arriving when no run is active, are ignored.
        if (this.requestCode != requestCode) return
        if (requirements.isEmpty()) return
        if (!requirements[index].isChecked(resultCode)) {
            failed.add(requirements[index])
        }

        // For example, with three pending requirements index 2 is the last, so the third result
        // finishes the run.
        if (index >= requirements.lastIndex) {
            finish()
        } else {
            index++
            checkOne(requirements[index])
        }
    }

    override suspend fun checkAll(checkers: Array<Requirement>): Boolean {
        index = 0
        requirements = arrayOf()
        failed.clear()
        continuation = null

        // Already-met requirements are skipped, and if all are met the call returns true without
        // suspending.
        val requirements = checkers.filter { !it.isFinished() }.toTypedArray()
        if (requirements.isEmpty()) return true

        return suspendCoroutine { cont ->
            continuation = cont
            this.requirements = requirements
            scope.launch {
                checkOne(requirements[index])
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun checkOne(requirement: Requirement) {
        val launched = requirement.requestPermission(activity, requestCode)
        // A launched screen means its verdict comes later through handleResult; otherwise the
        // requirement fails at once and the next is tried directly.
        if (launched) return

        failed.add(requirements[index])
        if (index >= requirements.lastIndex) {
            finish()
        } else {
            index++
            checkOne(requirements[index])
        }
    }

    fun finish() {
        // State is reset after resuming, so a later checkAll starts clean.
        continuation?.resume(failed.isEmpty())
        index = 0
        requirements = arrayOf()
        failed.clear()
        continuation = null
    }
}
