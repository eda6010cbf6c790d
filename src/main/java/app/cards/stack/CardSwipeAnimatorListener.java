/*
 * Listener for a swipe animation involving a card and the next card. Start disables scrolling on
 * the stack; no callback changes anything else. Every callback checks the two holders: the current
 * card may be null, but a null next card throws NullPointerException.
 */
package app.cards.stack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Objects;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public class CardSwipeAnimatorListener extends AnimatorListenerAdapter {
    public final CardStackAnimator animator;
    public final CardStackView.ViewHolder card;
    public final CardStackView.ViewHolder nextCard;

    public CardSwipeAnimatorListener(CardStackAnimator cardStackAnimator, CardStackView.ViewHolder card, CardStackView.ViewHolder nextCard) {
        this.animator = cardStackAnimator;
        this.card = card;
        this.nextCard = nextCard;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        super.onAnimationCancel(animation);
        CardStackView.ViewHolder currentCard = this.card;
        // This guard means the requireNonNull inside it always passes, so only nextCard can throw
        // here.
        if (currentCard != null) {
            Objects.requireNonNull(currentCard);
        }
        Objects.requireNonNull(this.nextCard);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        CardStackView.ViewHolder currentCard = this.card;
        if (currentCard != null) {
            Objects.requireNonNull(currentCard);
        }
        Objects.requireNonNull(this.nextCard);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // Scrolling stays disabled after end or cancel until other code turns it back on, such as
        // the selection listener's start callback.
        this.animator.cardStack.setScrollEnable(false);
        CardStackView.ViewHolder currentCard = this.card;
        if (currentCard != null) {
            Objects.requireNonNull(currentCard);
        }
        Objects.requireNonNull(this.nextCard);
    }
}
