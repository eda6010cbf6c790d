/*
 * setAdapter and notifyDataSetChanged both go through refreshView, which rebuilds one holder and
 * one child view per item and keeps viewHolders in child order. onLayout stacks the children
 * overlapGaps apart and widens the gap under the card at selectPosition by expandPercent of that
 * card's remaining height. It then derives maxScroll and re-clamps scrollOffset through
 * scrollCards, which passes the offset to the OverlapScrollHandler. Touch events go through
 * trackDrag in both onInterceptTouchEvent and onTouchEvent, so a drag can take the gesture from a
 * card partway through. performItemClick drives expandPercent between 0 and 100 with an
 * AnimatorSet that requests a layout on each frame, and every path that changes the selection
 * first ends the running animation.
 */
package org.dorbezo.acid.keys_settings.cards_stack;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.cards.stack.CardClickListener;
import app.cards.stack.CardPositionRunnable;
import app.cards.stack.CardSelectAnimatorListener;
import app.cards.stack.CardSelectListener;
import app.cards.stack.CardStackEndListener;
import app.cards.stack.CardStackOffsetAnimator;
import app.cards.stack.CardSwipeAnimatorListener;
import app.cards.stack.OverlapScrollHandler;
import app.cards.stack.ScrollHandler;

/**
 * Cards laid over each other, each showing a strip of OVERLAP_GAPS dp of its top. Dragging scrolls
 * them up, where they pile on the first card OVERLAP_GAPS_SCROLL dp apart. In SETTINGS mode a
 * tapped card expands and pushes the cards below it down; in CHOOSE_ITEM mode a tapped usable card
 * is chosen.
 */
public class CardStackView extends ViewGroup {
    /**
     * Both gaps are in dp. The constructor scales them by display density and truncates, so at
     * density 2.75 they become 165 px and 22 px.
     */
    private static final int OVERLAP_GAPS = 60;
    private static final int OVERLAP_GAPS_SCROLL = 8;

    /**
     * The expanded card, -1 for none.
     */
    public int selectPosition = -1;
    /**
     * Holds one holder per adapter item, and index i here matches holder.position and child i,
     * because refreshView adds them together and in order.
     */
    public List<ViewHolder> viewHolders = new ArrayList<>();

    private Adapter<ViewHolder> adapter;
    private ItemExpandListener itemExpandListener;
    private ViewMode viewMode = ViewMode.CHOOSE_ITEM;
    private final OverlapScrollHandler scrollDelegate = new OverlapScrollHandler(this);
    /**
     * This is the latest expand or collapse animation. It is ended before a new click animation, a
     * refresh or a reset, so expandPercent lands on its final value and the end listeners run.
     */
    private CardStackOffsetAnimator offsetAnimator;
    private final int overlapGaps;
    private final int overlapGapsScroll;
    private final int touchSlop;
    /**
     * Checked only when a drag would start, so clearing it does not stop a drag already under way.
     * resetSelection turns it back on.
     */
    private boolean scrollEnable = true;
    /**
     * A move past the slop sets it, and only the next ACTION_DOWN or an ACTION_CANCEL clears it,
     * so it is still set when ACTION_UP arrives.
     */
    private boolean dragging;
    /**
     * How much of the expanded card shows below its strip, in percent.
     */
    private int expandPercent;
    private int scrollOffset;
    /**
     * How far the stack's bottom, bottom padding included, reaches past the view's height. It is
     * never below 0 and is recomputed on each layout.
     */
    private int maxScroll;
    private int lastY;

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        overlapGaps = (int) (OVERLAP_GAPS * density);
        overlapGapsScroll = (int) (OVERLAP_GAPS_SCROLL * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A tap beside the cards collapses the expanded one.
        setOnClickListener(new CardClickListener(this));
    }

    public Adapter<ViewHolder> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<ViewHolder> adapter) {
        this.adapter = adapter;
        adapter.stackView = this;
        refreshView();
    }

    public void setItemExpandListener(ItemExpandListener itemExpandListener) {
        this.itemExpandListener = itemExpandListener;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    /**
     * Collapses every card.
     */
    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        // Ends any running animation and clears the selection, then collapses each holder without
        // animating.
        resetSelection();
        for (ViewHolder holder : viewHolders) {
            holder.setExpanded(false);
        }
        requestLayout();
    }

    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        requestLayout();
    }

    public void setScrollEnable(boolean scrollEnable) {
        this.scrollEnable = scrollEnable;
    }

    public int getOverlapGapsScroll() {
        return overlapGapsScroll;
    }

    public ScrollHandler getScrollDelegate() {
        return scrollDelegate;
    }

    /**
     * An expand or collapse ended: settles the cards at the scroll offset.
     */
    public void onAnimationFinished() {
        // Re-clamps against maxScroll from the last layout. A collapse shrinks the stack, so the
        // old offset may now lie past the end.
        scrollCards(scrollOffset);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // A negative direction asks whether content above can come back, which needs an offset
        // above 0. Any other direction asks whether more remains below, which needs an offset
        // under maxScroll.
        return direction < 0 ? scrollOffset > 0 : scrollOffset < maxScroll;
    }

    /**
     * In CHOOSE_ITEM mode a usable card is chosen. In SETTINGS mode the tap expands the card, or,
     * while a card is expanded, collapses that one.
     */
    public void performItemClick(ViewHolder holder, int position) {
        if (viewMode == ViewMode.CHOOSE_ITEM) {
            if (holder.isUsable()) {
                itemExpandListener.onItemChosen(adapter.getItem(position));
            }
            return;
        }
        // Ending a running collapse first lets its end listener clear selectPosition, so this tap
        // is then read as a new expand.
        if (offsetAnimator != null) {
            offsetAnimator.animatorSet.end();
        }
        // With card 2 expanded, a tap on card 5 collapses card 2, not card 5, because the holder
        // is swapped for the expanded one.
        boolean expand = selectPosition == -1;
        if (expand) {
            selectPosition = position;
        } else {
            holder = viewHolders.get(selectPosition);
        }
        holder.animateExpand(expand);
        itemExpandListener.onExpandChanged(expand);

        // Runs from the current expandPercent to 100 when expanding or to 0 when collapsing, over
        // the platform's medium animation time in milliseconds.
        offsetAnimator = new CardStackOffsetAnimator(this, expandPercent, expand ? 100 : 0,
                getResources().getInteger(android.R.integer.config_mediumAnimTime));
        ValueAnimator valueAnimator = ValueAnimator.ofInt(offsetAnimator.startValue, offsetAnimator.endValue);
        // Each frame stores the new percent and requests a layout, where onLayout resizes the gap
        // below the selected card.
        valueAnimator.addUpdateListener(animation -> {
            expandPercent = (int) animation.getAnimatedValue();
            requestLayout();
        });
        offsetAnimator.animatorSet = new AnimatorSet();
        offsetAnimator.animatorSet.setDuration(offsetAnimator.duration);
        offsetAnimator.animatorSet.play(valueAnimator);
        // Scrolling stops while a card is open; a collapse clears selectPosition when it ends.
        offsetAnimator.animatorSet.addListener(expand
                ? new CardSwipeAnimatorListener(offsetAnimator, null, holder)
                : new CardSelectAnimatorListener(offsetAnimator, holder));
        offsetAnimator.animatorSet.addListener(new CardStackEndListener(this));
        offsetAnimator.animatorSet.start();
    }

    /**
     * Rebuilds every card. When the same number of cards comes back, the expanded one opens again.
     */
    private void refreshView() {
        if (offsetAnimator != null) {
            offsetAnimator.animatorSet.end();
        }
        // The expanded card reopens only when the item count is unchanged. With 4 cards and card 2
        // open, a refresh to 4 items reopens card 2. A refresh to 5 items leaves every card closed
        // and reports the collapse.
        int reopenPosition = adapter.getItemCount() == viewHolders.size() ? selectPosition : -1;
        boolean collapsed = selectPosition != -1 && reopenPosition == -1;
        // Runs after reopenPosition is read, because it clears selectPosition.
        resetSelection();
        removeAllViews();
        viewHolders.clear();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            holder.position = i;
            adapter.onBindViewHolder(adapter.getItem(i), i, holder);
            holder.setExpanded(false);
            if (adapter.enabled) {
                holder.itemView.setOnClickListener(new CardSelectListener(this, holder));
            }
            viewHolders.add(holder);
            addView(holder.itemView);
        }
        if (reopenPosition != -1) {
            // Posted to the message queue, so it runs after this rebuild has finished adding the
            // new views.
            post(new CardPositionRunnable(this, reopenPosition));
        } else if (collapsed) {
            itemExpandListener.onExpandChanged(false);
        }
    }

    private void resetSelection() {
        if (offsetAnimator != null) {
            offsetAnimator.animatorSet.end();
        }
        selectPosition = -1;
        expandPercent = 0;
        scrollEnable = true;
    }

    private void scrollCards(int offset) {
        scrollOffset = Math.max(Math.min(offset, maxScroll), 0);
        scrollDelegate.onScrolled(0, scrollOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the size its parent offers rather than the cards' total height, since
        // getDefaultSize returns the spec size for both EXACTLY and AT_MOST.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        int bottom = top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int height = child.getMeasuredHeight();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + height);
            bottom = top + height;
            // Example: with a 165 px gap, a selected card 600 px high and expandPercent 50, the
            // next card starts 165 + 435 * 50 / 100 = 382 px lower. A card shorter than the gap
            // adds nothing extra.
            top += i == selectPosition
                    ? overlapGaps + Math.max(height - overlapGaps, 0) * expandPercent / 100
                    : overlapGaps;
        }
        // Example: five 600 px cards 165 px apart with no padding end at 4 * 165 + 600 = 1260, so
        // in a 1000 px view maxScroll is 260.
        maxScroll = Math.max(bottom + getPaddingBottom() - getHeight(), 0);
        scrollCards(scrollOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a drag starts this returns true, so the card under the finger loses the gesture and
        // the rest of it arrives in onTouchEvent.
        trackDrag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        // A release that was not a drag counts as a tap on the stack itself, and performClick
        // hands it to the CardClickListener.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging) {
            performClick();
        }
        return true;
    }

    /**
     * A vertical move past the touch slop starts a drag, which scrolls the cards by the move.
     */
    private void trackDrag(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY is reset when the drag starts so the slop distance is not scrolled. With a
                // slop of 24, a move from 500 to 470 starts a drag but scrolls 0, and a next move
                // to 450 scrolls 20.
                if (!dragging && scrollEnable && Math.abs(y - lastY) > touchSlop) {
                    dragging = true;
                    lastY = y;
                }
                if (dragging) {
                    // Moving the finger up, to a smaller y, raises the offset.
                    scrollCards(scrollOffset + lastY - y);
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
    }

    public enum ViewMode {
        SETTINGS, CHOOSE_ITEM
    }

    public interface ItemExpandListener {
        void onExpandChanged(boolean expand);

        void onItemChosen(Object item);
    }

    public abstract static class ViewHolder {
        public final View itemView;
        public int position;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public Context getContext() {
            return itemView.getContext();
        }

        /**
         * Whether the card can be chosen.
         */
        public abstract boolean isUsable();

        /**
         * performItemClick calls this once while setting up the expand or collapse animation,
         * whereas setExpanded is the instant form used on refresh and on a mode change.
         */
        public abstract void animateExpand(boolean expanded);

        /**
         * Shows or hides the card's expanded part without animating.
         */
        public abstract void setExpanded(boolean expanded);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * Whether the cards take taps.
         */
        private final boolean enabled;
        private CardStackView stackView;

        public Adapter(boolean enabled) {
            this.enabled = enabled;
        }

        public abstract int getItemCount();

        public abstract int getItemViewType(int position);

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(Object item, int position, VH holder);

        public abstract Object getItem(int position);

        public void notifyDataSetChanged() {
            stackView.refreshView();
        }
    }
}
