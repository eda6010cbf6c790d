/*
 * Contract for an object that can be destroyed, reset, and asked whether it is ready.
 */
package app.lifecycle;

public interface LifecycleHandler {
    void onDestroy();

    boolean isReady();

    void reset();
}
