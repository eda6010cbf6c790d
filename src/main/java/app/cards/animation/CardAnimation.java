package app.cards.animation;

import android.animation.Animator;
import android.view.ViewGroup;

/**
 * animate moves the group's current children. isAnimating reports whether that run is still going.
 */
public interface CardAnimation {
    void addAnimatorListener(Animator.AnimatorListener animatorListener);

    void animate(ViewGroup viewGroup);

    boolean isAnimating();
}
