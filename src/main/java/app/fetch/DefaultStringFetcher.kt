package app.fetch

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinApiExtension
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Fetches the Firebase push token. Without an initialised Firebase app the phone is known by a
 * random id, made once and kept.
 */
@OptIn(KoinApiExtension::class)
class DefaultStringFetcher : StringFetcher, KoinComponent {

    override suspend fun fetch(): String {
        val context = get<Context>()
        if (FirebaseApp.getApps(context).isEmpty()) {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            return preferences.getString(KEY_ID, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_ID, it).apply() }
        }
        return suspendCancellableCoroutine { continuation ->
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result?.token else null
                if (token != null) {
                    continuation.resume(token)
                } else {
                    continuation.resumeWithException(task.exception ?: IOException("No push token"))
                }
            }
        }
    }

    companion object {
        private const val PREFERENCES = "push_id"
        private const val KEY_ID = "id"
    }
}
