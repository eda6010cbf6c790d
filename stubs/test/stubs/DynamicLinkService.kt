package stubs

import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Stand-in for Google Play services' dynamic-link resolution on the device: a Robolectric shadow of the one
 * call through which the Dynamic Links library hands its lookup to Play services (GoogleApi.doWrite). It
 * answers as the service does for an intent that carries no dynamic link: success, no link, so the app reads
 * the intent's own data. Calls of other libraries go on to the real method.
 * Use with @Config(shadows = [DynamicLinkService::class]).
 */
@Implements(GoogleApi::class)
class DynamicLinkService {
    @RealObject
    private lateinit var api: GoogleApi<*>

    @Implementation
    fun <T, A : Api.AnyClient> doWrite(call: TaskApiCall<A, T>): Task<T> =
        if (call.javaClass.name.startsWith("com.google.firebase.dynamiclinks.")) Tasks.forResult(null)
        else reflector(RealGoogleApi::class.java, api).doWrite(call)

    @ForType(GoogleApi::class)
    private interface RealGoogleApi {
        @Direct
        fun <T, A : Api.AnyClient> doWrite(call: TaskApiCall<A, T>): Task<T>
    }
}
