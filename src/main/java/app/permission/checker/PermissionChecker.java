/*
 * Contract for one permission check; requestPermission takes a Kotlin Continuation that receives
 * the Boolean outcome, returning either that result or a suspension marker.
 */
package app.permission.checker;

import android.app.Activity;

import kotlin.coroutines.Continuation;

public interface PermissionChecker {
    boolean isChecked(int resultCode);

    boolean isFinished();

    Object requestPermission(Activity activity, int requestCode, Continuation<? super Boolean> continuation);
}
