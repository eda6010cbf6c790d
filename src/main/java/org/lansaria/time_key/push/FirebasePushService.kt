/*
 * Firebase messaging service that passes data messages with a code entry to an ActionHandler taken
 * from Koin. When Firebase reports that pending messages were deleted, it queues a one-off
 * OnMessageDeletedWorker with WorkManager.
 */
package org.lansaria.time_key.push

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import app.token.http.ActionHandler

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.koin.android.ext.android.getKoin

import org.lansaria.time_key.push.worker.OnMessageDeletedWorker

class FirebasePushService : FirebaseMessagingService() {

    /**
     * This is resolved lazily, so Koin is queried only when the first message with a code arrives.
     */
    private val actionHandler: ActionHandler by lazy {
        getKoin().get()
    }

    override fun onDeletedMessages() {
        // The request has no constraints or input data, so the worker runs as soon as WorkManager
        // allows.
        val workRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(OnMessageDeletedWorker::class.java)
                    .build()

        WorkManager
            .getInstance(applicationContext)
            .enqueue(workRequest)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.data.apply {
            val action = get("code")
            // Messages without a code are ignored. The handler gets the code and the whole data
            // map.
            if (action != null) {
                actionHandler.handle(action, this)
            }
        }
    }

    override fun onNewToken(token: String) {
    }
}
