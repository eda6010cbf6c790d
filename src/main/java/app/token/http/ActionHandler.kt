package app.token.http

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lansaria.Api
import org.lansaria.time_key.util.TimeKeyParams

/**
 * Acts on the code of a push message: a time-key change syncs the keys, a message is shown as a
 * notification. Other codes are ignored.
 */
class ActionHandler(private val context: Context) {

    fun handle(code: String, data: Map<String, String>) {
        when (code) {
            TIME_KEY_ADDED, TIME_KEY_REMOVED -> CoroutineScope(Dispatchers.IO).launch {
                Api.syncKeys(true)
            }
            MESSAGE -> data[MESSAGE]?.let { message ->
                TimeKeyParams.load(context)?.notify(context, message)
            }
        }
    }

    companion object {
        const val TIME_KEY_ADDED = "time_key_added"
        const val TIME_KEY_REMOVED = "time_key_removed"
        const val MESSAGE = "message"
    }
}
