/*
 * Animates every child of a ViewGroup off toward the top corners: each card rises by its own
 * height and moves sideways by twice its width, alternating left and right, over a 1000 ms
 * decelerating set. Each animate call cancels a running set and starts a fresh one from
 * CardAnimation.renew, so listeners carry over but old animators are not replayed.
 */
package app.cards.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class DecelerateCardAnimation implements CardAnimation {
    /**
     * Replaced on every animate call, so a reference to this set held elsewhere goes stale after
     * the next run.
     */
    public AnimatorSet animatorSet = new AnimatorSet();

    public DecelerateCardAnimation() {
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.setDuration(1000);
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
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            ObjectAnimator xAnimator = null;
            // Even cards fly out to the left, odd ones to the right
            if (i % 2 == 0) {
                float[] leftValues = new float[2];
                leftValues[0] = childAt.getX();
                // For a card at X 100 and width 200, the end X is 100 - 400 = -300.
                leftValues[1] = childAt.getX() - (childAt.getWidth() * 2.0f);
                xAnimator = ObjectAnimator.ofFloat(childAt, View.X, leftValues);
            } else {
                float[] rightValues = new float[2];
                rightValues[0] = childAt.getX();
                rightValues[1] = childAt.getX() + (childAt.getWidth() * 2.0f);
                xAnimator = ObjectAnimator.ofFloat(childAt, View.X, rightValues);
            }
            float[] yValues = new float[2];
            yValues[0] = childAt.getY();
            // The target is relative to the current Y: a card at Y 50 with height 120 ends at -70.
            yValues[1] = childAt.getY() - childAt.getHeight();
            ObjectAnimator yAnimator = ObjectAnimator.ofFloat(childAt, View.Y, yValues);
            Animator[] animators = new Animator[2];
            animators[0] = xAnimator;
            animators[1] = yAnimator;
            // A card's two moves play together, and the set of this run collects the animators of
            // every child.
            this.animatorSet.playTogether(animators);
        }
        // Unlike the accelerate variant, start is called even when the group has no children.
        this.animatorSet.start();
    }

    @Override
    public boolean isAnimating() {
        return this.animatorSet.isRunning();
    }
}
