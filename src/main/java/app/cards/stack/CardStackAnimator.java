/*
 * Base for card stack animators, holding the stack it acts on and an animator set this class never
 * assigns, so it stays null until other code sets it.
 */
package app.cards.stack;

import android.animation.AnimatorSet;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public abstract class CardStackAnimator {
    public AnimatorSet animatorSet;
    public CardStackView cardStack;

    public CardStackAnimator(CardStackView cardStackView) {
        this.cardStack = cardStackView;
    }
}
