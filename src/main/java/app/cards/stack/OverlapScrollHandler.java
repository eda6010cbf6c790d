/*
 * Positions cards during a scroll by setting each child's vertical translation from the scroll
 * offsets, clamped at zero. A card that would rise above the first card's Y, allowing one overlap
 * gap per index, is pinned that many gaps below it; otherwise it moves up by the scroll offset.
 */
package app.cards.stack;

import android.view.View;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public class OverlapScrollHandler implements ScrollHandler {
    public CardStackView cardStack;
    public int offsetX;
    public int offsetY;

    public OverlapScrollHandler(CardStackView cardStackView) {
        this.cardStack = cardStackView;
    }

    public void onScrolled(int scrollX, int scrollY) {
        this.offsetY = Math.max(scrollY, 0);
        this.offsetX = Math.max(scrollX, 0);
        for (int i = 0; i < this.cardStack.getChildCount(); i++) {
            View childAt = this.cardStack.getChildAt(i);
            // Cards scrolled past the first one stay stacked below it, one overlap gap apart
            if (childAt.getTop() - (this.offsetY + (this.cardStack.getOverlapGapsScroll() * i)) < this.cardStack.getChildAt(0).getY()) {
                childAt.setTranslationY((this.cardStack.getChildAt(0).getY() - childAt.getTop()) + (this.cardStack.getOverlapGapsScroll() * i));
            } else if (childAt.getTop() - this.offsetY > childAt.getTop()) {
                childAt.setTranslationY(0.0f);
            } else {
                childAt.setTranslationY(-this.offsetY);
            }
        }
    }
}
