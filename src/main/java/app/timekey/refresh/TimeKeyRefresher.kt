/*
 * Passes each refresh call's active flag straight to SessionController.setActive.
 */
package app.timekey.refresh

import app.session.SessionController

class TimeKeyRefresher(val timeKeyManager: SessionController) : Refresher {
    override suspend fun refresh(active: Boolean) {
        timeKeyManager.setActive(active)
    }
}
