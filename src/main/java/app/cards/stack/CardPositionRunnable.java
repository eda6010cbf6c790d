/*
 * Binds a card stack to a fixed index so that running it performs an item click on the holder at
 * that index; the index must still be valid when run happens.
 */
package app.cards.stack;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public final class CardPositionRunnable implements Runnable {
    public final CardStackView cardStack;
    public final int position;

    public CardPositionRunnable(CardStackView cardStackView, int position) {
        this.cardStack = cardStackView;
        this.position = position;
    }

    @Override
    public final void run() {
        this.cardStack.performItemClick(this.cardStack.viewHolders.get(this.position), this.position);
    }
}
