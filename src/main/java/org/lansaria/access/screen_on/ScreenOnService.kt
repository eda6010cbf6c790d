/*
 * A started foreground service. onCreate registers the access listener and a screen-on receiver,
 * onStartCommand posts the ongoing notification, and onDestroy undoes both registrations. Each
 * screen-on broadcast sets awaitingResult and then calls Api.requestAccess. The listener acts only
 * on the first result after that, so results of requests started elsewhere are ignored while no
 * screen-on request is pending.
 */
package org.lansaria.access.screen_on

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.animation.callbacks.showNotification
import org.dorbezo.acid.R
import org.lansaria.Api

/**
 * Foreground service kept while access by screen-on is enabled: each time the screen turns on it
 * requests access, and a failed request shows the error notification.
 */
class ScreenOnService : Service() {

    /**
     * Set by the receiver and cleared by the first result. Both run on the main thread: the
     * receiver by default, and the listener per requestAccess's contract.
     */
    private var awaitingResult = false

    private val listener = object : Api.RequestAccessListener {
        override fun started() {
            // the foreground notification stays as it is while the request runs
        }

        override fun result(result: Api.RequestAccessResult) {
            if (!awaitingResult) return
            awaitingResult = false
            // Results up to EMPTY (UNKNOWN, UNIDENTIFIED, EMPTY) count as a failed request and
            // post the error notification. ACCEPTED, GRANTED and DENIED post nothing.
            if (result.ordinal <= Api.RequestAccessResult.EMPTY.ordinal) {
                val settings = Api.settings(this@ScreenOnService)
                showNotification(
                    this@ScreenOnService,
                    getString(R.string.screen_on_error_channel_id),
                    title(),
                    settings.getString(Api.SCREEN_ON_ERROR_TEXT, null) ?: "",
                    icon()
                )
            }
        }
    }

    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_ON) {
                awaitingResult = true
                Api.requestAccess(context)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Api.addRequesterListener(this, listener)
        // ACTION_SCREEN_ON reaches only receivers registered at runtime, so the receiver lives as
        // long as the service.
        registerReceiver(screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = getString(R.string.screen_on_channel_id)
        // Notification channels exist only from Android O. Creating an existing channel again
        // leaves it unchanged, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(channelId, getString(R.string.screen_on_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(icon())
            .setContentTitle(title())
            .setContentText(Api.settings(this).getString(Api.SCREEN_ON_TEXT, null))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY lets the system restart the service after it is killed. The intent may then
        // be null, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(screenOnReceiver)
        Api.removeRequesterListener(this, listener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun title(): String = applicationInfo.loadLabel(packageManager).toString()

    /** The icon by its resource name, which outlives a rebuild; the stored id otherwise. */
    private fun icon(): Int {
        // getIdentifier with a null type and package needs a full name such as
        // "package:drawable/name". When it returns 0, or no name is stored, the stored id is used.
        val settings = Api.settings(this)
        val byName = settings.getString(Api.SCREEN_ON_ICON_NAME, null)
            ?.let { resources.getIdentifier(it, null, null) } ?: 0
        return if (byName != 0) byName else settings.getInt(Api.SCREEN_ON_ICON_ID, 0)
    }

    private companion object {
        const val NOTIFICATION_ID = 7301
    }
}
