/*
 * When an animator ends, including after a cancel, turns off spinning on the held view and
 * invalidates it so it redraws in its stopped state.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import org.dorbezo.acid.main_screen.view.UProxView;

public final class ProxViewAnimationListener extends AnimatorListenerAdapter {
    public final UProxView view;

    public ProxViewAnimationListener(UProxView uProxView) {
        this.view = uProxView;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        this.view.setSpinning(false);
        this.view.invalidate();
    }
}
