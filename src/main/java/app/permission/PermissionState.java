/*
 * Shared static slots, null until assigned, for the current permission source and a suspended
 * coroutine awaiting a Boolean result.
 */
package app.permission;

import app.permission.requirements.PermissionSource;

import kotlin.coroutines.Continuation;

public final class PermissionState {
    public static PermissionSource source;
    public static Continuation<? super Boolean> pendingResult;
}
