/*
 * Base adapter keeping its data in a public mutable list that getItemCount and getItem read
 * directly.
 */
package app.cards.stack;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.dorbezo.acid.keys_settings.cards_stack.CardStackView;

public abstract class CardStackAdapter<T> extends CardStackView.Adapter<CardStackView.ViewHolder> {
    /**
     * Editing or replacing this list changes what getItemCount reports at once.
     */
    public List<T> items;

    public CardStackAdapter(Context context, boolean enabled) {
        super(enabled);
        LayoutInflater.from(context);
        this.items = new ArrayList<>();
    }

    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size - 1.
        return this.items.get(position);
    }
}
