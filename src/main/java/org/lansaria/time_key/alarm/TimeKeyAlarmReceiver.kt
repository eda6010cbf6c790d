package org.lansaria.time_key.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.key.KeyStore
import org.lansaria.access.key.TimeKey
import org.lansaria.time_key.util.TimeKeyParams

/**
 * Fired by TimeKeyTimer at the start and the end of a time key's period.
 */
class TimeKeyAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val keyId = intent.data?.schemeSpecificPart ?: return
        val key = KeyStore.findKey(context, keyId) as? TimeKey ?: return
        val params = TimeKeyParams.load(context)

        when (intent.action) {
            ACTION_START -> params?.notify(context, params.startText)
            ACTION_END -> {
                KeyStore.clearKey(context, key.id, true)
                params?.notify(
                    context,
                    if (key.isDefault) "${params.endText}. ${params.noDefault}" else params.endText
                )
            }
        }
    }

    companion object {
        const val ACTION_START = "org.lansaria.time_key.alarm.START"
        const val ACTION_END = "org.lansaria.time_key.alarm.END"
        const val SCHEME = "timekey"
    }
}
