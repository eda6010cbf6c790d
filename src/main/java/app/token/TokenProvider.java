/*
 * Supplies the current token synchronously and refreshes it through a suspending call.
 */
package app.token;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface TokenProvider {
    String getToken();
    Object refreshToken(Continuation<? super Unit> continuation);
}
