/*
 * Session control operations in Kotlin suspending style. Validity checks, activation, time-key
 * apply/clear and per-key state updates return through Continuations. Reset and showMessage are
 * plain synchronous calls.
 */
package app.session;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.lansaria.access.key.TimeKey;

public interface SessionController {
    Object checkValid(String keyId, Continuation<? super Boolean> continuation);
    void reset();
    Object setActive(boolean active, Continuation<? super Unit> continuation);
    void showMessage(String message);
    Object applyTimeKey(TimeKey timeKey, Continuation<? super Unit> continuation);
    Object updateState(String keyId, boolean enabled, Continuation<? super Unit> continuation);
    Object clearTimeKey(String keyId, Continuation<? super Unit> continuation);
}
