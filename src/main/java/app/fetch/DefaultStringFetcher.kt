package app.fetch

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.component.KoinApiExtension
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import java.util.UUID
import kotlin.coroutines.resume

/**
 * Fetches the Firebase push token. Without an initialised Firebase app, or when the token cannot
 * be had (no Play services), the phone is known by a random id, made once and kept.
 */
@OptIn(KoinApiExtension::class)
class DefaultStringFetcher : StringFetcher, KoinComponent {

    override suspend fun fetch(): String {
        val context = get<Context>()
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            pushToken()?.let { return it }
        }
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Fetches may run at once (registration, sync): only one of them makes the id.
        return synchronized(DefaultStringFetcher) {
            preferences.getString(KEY_ID, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_ID, it).apply() }
        }
    }

    private suspend fun pushToken(): String? {
        return suspendCancellableCoroutine { continuation ->
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                continuation.resume(if (task.isSuccessful) task.result?.token else null)
            }
        }
    }

    companion object {
        private const val PREFERENCES = "push_id"
        private const val KEY_ID = "id"
    }
}
