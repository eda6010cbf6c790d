/*
 * Forwards a click on any view to the card stack's currently selected holder, and does nothing
 * while selectPosition is -1.
 */
package app.cards.stack;

import android.view.View;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public final class CardClickListener implements View.OnClickListener {
    public final CardStackView cardStack;

    public CardClickListener(CardStackView cardStackView) {
        this.cardStack = cardStackView;
    }

    @Override
    public final void onClick(View view) {
        int selectPosition = this.cardStack.selectPosition;
        if (selectPosition != -1) {
            CardStackView.ViewHolder card = this.cardStack.viewHolders.get(selectPosition);
            // The holder is found by selectPosition, but the click passes the holder's own
            // position field.
            this.cardStack.performItemClick(card, card.position);
        }
    }
}
