package app.cards.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.ViewGroup;

/**
 * animate moves the group's current children. isAnimating reports whether that run is still going.
 */
public interface CardAnimation {
    void addAnimatorListener(Animator.AnimatorListener animatorListener);

    void animate(ViewGroup viewGroup);

    boolean isAnimating();

    /**
     * An empty set with the old one's duration, interpolator and listeners, so a new run does not
     * play the animators of earlier runs again.
     */
    static AnimatorSet renew(AnimatorSet old) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(old.getDuration());
        set.setInterpolator(old.getInterpolator());
        if (old.getListeners() != null) {
            for (Animator.AnimatorListener listener : old.getListeners()) {
                set.addListener(listener);
            }
        }
        return set;
    }
}
