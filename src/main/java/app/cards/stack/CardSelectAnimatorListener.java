/*
 * Reacts to a card-selection animation: start re-enables scrolling on the stack, end resets the
 * stack's select position to -1, and cancel changes nothing on the stack. Each callback throws
 * NullPointerException if the held card is null.
 */
package app.cards.stack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Objects;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public class CardSelectAnimatorListener extends AnimatorListenerAdapter {
    public final CardStackAnimator animator;
    public final CardStackView.ViewHolder card;

    public CardSelectAnimatorListener(CardStackAnimator cardStackAnimator, CardStackView.ViewHolder card) {
        this.animator = cardStackAnimator;
        this.card = card;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        Objects.requireNonNull(this.card);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Animator fires end after cancel too, so a cancelled selection run also resets the
        // position.
        this.animator.cardStack.setSelectPosition(-1);
        Objects.requireNonNull(this.card);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        this.animator.cardStack.setScrollEnable(true);
        Objects.requireNonNull(this.card);
    }
}
