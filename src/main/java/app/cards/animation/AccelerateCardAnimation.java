/*
 * Animates a ViewGroup's children so every card after the first slides vertically from the first
 * card's Y back to its own Y, all starting together in one eased set. Each animate call cancels a
 * running set and swaps in a fresh one from CardAnimation.renew, which keeps earlier listeners but
 * drops earlier animators.
 */
package app.cards.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public class AccelerateCardAnimation implements CardAnimation {
    public AnimatorSet animatorSet;

    public AccelerateCardAnimation() {
        this.animatorSet = new AnimatorSet();
        this.animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // AnimatorSet applies this duration to each child animator, so every card's slide takes
        // 500 ms.
        this.animatorSet.setDuration(500);
    }

    @Override
    public void addAnimatorListener(Animator.AnimatorListener animatorListener) {
        this.animatorSet.addListener(animatorListener);
    }

    @Override
    public void animate(ViewGroup viewGroup) {
        if (this.animatorSet.isRunning()) {
            this.animatorSet.cancel();
        }
        this.animatorSet = CardAnimation.renew(this.animatorSet);
        int childCount = viewGroup.getChildCount();
        // With no children the set is never started, so listeners get no events for that call.
        if (childCount > 0) {
            View firstChild = viewGroup.getChildAt(0);
            // Every other card slides from the first card's position down to its own
            for (int i = 1; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                child.clearAnimation();
                ObjectAnimator animator = ObjectAnimator.ofFloat(child, View.Y,
                        firstChild.getY(), child.getY());
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                this.animatorSet.play(animator);
            }
            this.animatorSet.start();
        }
    }

    @Override
    public boolean isAnimating() {
        return this.animatorSet.isRunning();
    }
}
