/*
 * Waits delayMillis milliseconds, then calls resetToIdle on the activity.
 */
package app.dialog

import kotlinx.coroutines.delay
import org.dorbezo.acid.main_screen.view.MainActivity

suspend fun delayedRestart(
    activity: MainActivity,
    delayMillis: Long,
) {
    delay(delayMillis)
    activity.resetToIdle()
}
