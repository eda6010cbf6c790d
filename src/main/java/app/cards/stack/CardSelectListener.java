/*
 * Click handler bound to one card that performs an item click on the stack for that card, reading
 * the card's position at click time.
 */
package app.cards.stack;

import android.view.View;

import java.util.Objects;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public final class CardSelectListener implements View.OnClickListener {
    public final CardStackView cardStack;
    public final CardStackView.ViewHolder card;

    public CardSelectListener(CardStackView cardStackView,
                              CardStackView.ViewHolder card) {
        this.cardStack = cardStackView;
        this.card = card;
    }

    @Override
    public final void onClick(View view) {
        // Fails with NullPointerException on a null stack before the card is touched.
        Objects.requireNonNull(this.cardStack);
        this.cardStack.performItemClick(this.card, this.card.position);
    }
}
