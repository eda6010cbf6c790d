/*
 * Kotlin suspend-style contract that runs all given checkers to one Boolean outcome, and processes
 * a result identified by request and result codes, completing with Unit.
 */
package app.permission.handler;

import app.permission.checker.PermissionChecker;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface PermissionHandler {
    Object checkAll(PermissionChecker[] checkers, Continuation<? super Boolean> continuation);

    Object handleResult(int requestCode, int resultCode, Continuation<? super Unit> continuation);
}
