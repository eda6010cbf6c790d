package app.session

import android.content.Context
import app.key.KeyStore
import app.timing.TimeKeyTimer
import app.token.TokenProvider
import org.lansaria.access.key.KeyAction
import org.lansaria.access.key.TimeKey
import org.lansaria.requester.web_service.Response
import org.lansaria.time_key.util.TimeKeyParams
import org.lansaria.time_key.web_service.TimeKeyRequestBody
import org.lansaria.time_key.web_service.TimeKeyWebService
import java.io.IOException

/**
 * Keeps this phone's time keys in step with the time-key server, which knows the phone by its
 * token.
 */
class TimeKeyRemote(
    private val context: Context,
    private val webService: TimeKeyWebService,
    private val tokenProvider: TokenProvider
) : SessionController {

    override suspend fun checkValid(keyId: String): Boolean {
        return (KeyStore.findKey(context, keyId) as? TimeKey)?.validate() == KeyAction.USE
    }

    /**
     * Drops every stored time key and its alarms; the server is not told.
     */
    override fun reset() {
        KeyStore.query(context).filterIsInstance<TimeKey>().forEach {
            TimeKeyTimer(context, it).cancel()
            KeyStore.clearKey(context, it.id, true)
        }
    }

    /**
     * Activating fetches a fresh token first, so the server sends its pushes to the current one.
     */
    override suspend fun setActive(active: Boolean) {
        if (active) {
            tokenProvider.refreshToken()
        }
        confirm(webService.setActive(TimeKeyRequestBody(token(), active = active)))
    }

    override fun showMessage(message: String) {
        TimeKeyParams.load(context)?.notify(context, message)
    }

    override suspend fun applyTimeKey(timeKey: TimeKey) {
        KeyStore.save(context, timeKey)
        TimeKeyTimer(context, timeKey).schedule()
    }

    /**
     * keyId is a stored time-key id: enabled reschedules its alarms, otherwise the key and its
     * alarms are removed from this phone only.
     */
    override suspend fun updateState(keyId: String, enabled: Boolean) {
        val timeKey = KeyStore.findKey(context, keyId) as? TimeKey ?: return
        if (enabled) {
            TimeKeyTimer(context, timeKey).schedule()
        } else {
            TimeKeyTimer(context, timeKey).cancel()
            KeyStore.clearKey(context, timeKey.id, true)
        }
    }

    /**
     * The key stays on the phone when the server does not confirm the removal.
     */
    override suspend fun clearTimeKey(keyId: String) {
        confirm(webService.removeKey(TimeKeyRequestBody(token(), id = keyId.removePrefix(TimeKey.STORAGE_ID_PREFIX))))
        updateState(keyId, false)
    }

    private suspend fun token(): String {
        if (tokenProvider.token.isEmpty()) {
            tokenProvider.refreshToken()
        }
        return tokenProvider.token
    }

    private fun confirm(response: Response<Boolean>) {
        if (response.error != null || response.result != true) {
            throw IOException("Time-key server refused: ${response.error?.message}")
        }
    }
}
