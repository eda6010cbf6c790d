package app.cards.stack;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

/**
 * Only stores its values. Its animatorSet stays null until CardStackView assigns it.
 */
public class CardStackOffsetAnimator extends CardStackAnimator {
    public final int startValue;
    public final int endValue;
    public final int duration;

    public CardStackOffsetAnimator(CardStackView cardStackView, int startValue, int endValue, int duration) {
        super(cardStackView);
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;
    }
}
