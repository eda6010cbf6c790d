/*
 * Suspending fetch of one string, delivered through a Kotlin Continuation.
 */
package app.fetch;

import kotlin.coroutines.Continuation;

public interface StringFetcher {
    Object fetch(Continuation<? super String> continuation);
}
