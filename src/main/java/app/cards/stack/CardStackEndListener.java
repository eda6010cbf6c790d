/*
 * Tells the card stack its animation finished whenever an animator ends; since Animator fires end
 * after cancel as well, a cancelled run is reported as finished too.
 */
package app.cards.stack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public class CardStackEndListener extends AnimatorListenerAdapter {
    public final CardStackView cardStack;

    public CardStackEndListener(CardStackView cardStackView) {
        this.cardStack = cardStackView;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.cardStack.onAnimationFinished();
    }
}
