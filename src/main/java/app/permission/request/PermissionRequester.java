/*
 * Suspend-style contract for checking permission names to a Boolean and for handling a request's
 * outcome given as permission names with their grant results.
 */
package app.permission.request;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PermissionRequester {
    Object requestPermissions(int requestCode, String[] permissions, int[] grantResults, Continuation<? super Unit> continuation);

    Object checkPermissions(String[] permissions, Continuation<? super Boolean> continuation);
}
