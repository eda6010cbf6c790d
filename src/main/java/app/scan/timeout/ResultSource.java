/*
 * Supplies a DemandResponse through a Kotlin continuation, with a flag to force an update.
 */
package app.scan.timeout;

import app.access.demand.DemandResponse;

import kotlin.coroutines.Continuation;

public interface ResultSource {

    Object fetch(boolean forceUpdate, Continuation<? super DemandResponse> continuation);
}
