/*
 * Adapts an Animator's four lifecycle events to four Kotlin no-argument callbacks; each listener
 * method ignores the animator it receives and invokes the matching stored function.
 */
package app.animation.callbacks;

import android.animation.Animator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AnimatorCallbackListener implements Animator.AnimatorListener {
    public final Function0<Unit> onCancelCallback;
    public final Function0<Unit> onEndCallback;
    public final Function0<Unit> onRepeatCallback;
    public final Function0<Unit> onStartCallback;

    /**
     * Takes the callbacks in repeat, end, cancel, start order, which differs from the field order,
     * and all four share one type, so swapped arguments compile but fire the wrong callback; a
     * null callback throws only when its event fires.
     */
    public AnimatorCallbackListener(Function0<Unit> onRepeat, Function0<Unit> onEnd, Function0<Unit> onCancel, Function0<Unit> onStart) {
        this.onRepeatCallback = onRepeat;
        this.onEndCallback = onEnd;
        this.onCancelCallback = onCancel;
        this.onStartCallback = onStart;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        this.onCancelCallback.invoke();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.onEndCallback.invoke();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        this.onRepeatCallback.invoke();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.onStartCallback.invoke();
    }
}
