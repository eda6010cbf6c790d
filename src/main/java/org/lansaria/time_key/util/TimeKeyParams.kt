package org.lansaria.time_key.util

import android.content.Context
import app.animation.callbacks.showNotification
import com.google.gson.Gson

/**
 * Texts of the time-key notifications: startText/endText when a key's period starts/ends,
 * startFuture when a new key arrives, endPast when the server took a key back, noDefault added
 * when the ended key was the default one. Kept in preferences so alarms can read them later.
 */
class TimeKeyParams(
    val channelId: String,
    val channelName: String,
    val startText: String,
    val endText: String,
    val startFuture: String,
    val endPast: String,
    val noDefault: String,
    val icon: Int
) {
    fun save(context: Context) {
        preferences(context).edit().putString(KEY, Gson().toJson(this)).apply()
    }

    fun notify(context: Context, text: String) {
        showNotification(context, channelId, channelName, text, icon)
    }

    companion object {
        private const val PREFERENCES = "time_key_params"
        private const val KEY = "params"

        private fun preferences(context: Context) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        /**
         * Null until the app has stored its texts once.
         */
        fun load(context: Context): TimeKeyParams? {
            return preferences(context).getString(KEY, null)?.let {
                Gson().fromJson(it, TimeKeyParams::class.java)
            }
        }
    }
}
