package com.fenmedor.cardview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Carousel of cards: the current card in the middle and its neighbours at the sides, itemSpace
 * apart. A horizontal swipe moves one card on or back; a tap on a card reports it with its adapter
 * position. Only the three positions on screen are asked of the adapter.
 */
public class CardView extends ViewGroup {

	public interface OnCardClickListener {
		void onCardClick(View view, int position);
	}

	/**
	 * The first position shown: the middle of an endless adapter, rounded down to a multiple of
	 * 27720 (every list size up to 12 divides it), so the first card is item 0 and back swipes
	 * have room.
	 */
	private static final int ENDLESS_START = Integer.MAX_VALUE / 2 / 27720 * 27720;

	private Adapter adapter;
	private OnCardClickListener listener;
	private int itemSpace;
	private int position;
	private final View[] cards = new View[3];
	private final int touchSlop;
	private float downX, downY;

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		position = adapter.getCount() == Integer.MAX_VALUE ? ENDLESS_START : 0;
		bindCards();
	}

	public void setItemSpace(int itemSpace) {
		this.itemSpace = itemSpace;
		requestLayout();
	}

	public void setOnCardClickListener(OnCardClickListener listener) {
		this.listener = listener;
	}

	/** Moves by one card: step 1 on, -1 back. */
	private void move(int step) {
		int next = position + step;
		if (next < 0 || next >= adapter.getCount()) {
			return;
		}
		position = next;
		bindCards();
	}

	private void bindCards() {
		removeAllViewsInLayout();
		for (int i = 0; i < 3; i++) {
			int p = position + i - 1;
			cards[i] = p < 0 || p >= adapter.getCount() ? null : adapter.getView(p, cards[i], this);
			if (cards[i] != null) {
				addViewInLayout(cards[i], -1, new LayoutParams(0, 0), true);
			}
		}
		requestLayout();
		invalidate();
	}

	private int cardWidth() {
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		for (View card : cards) {
			if (card != null) {
				card.measure(MeasureSpec.makeMeasureSpec(cardWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < 3; i++) {
			if (cards[i] != null) {
				int left = getPaddingLeft() + (i - 1) * (cardWidth() + itemSpace);
				cards[i].layout(left, getPaddingTop(), left + cardWidth(),
						getPaddingTop() + cards[i].getMeasuredHeight());
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				move(dx < 0 ? 1 : -1);
			} else {
				tap((int) ev.getX(), (int) ev.getY());
			}
			return true;
		default:
			return true;
		}
	}

	private void tap(int x, int y) {
		Rect hit = new Rect();
		for (int i = 0; i < 3; i++) {
			if (cards[i] != null && cards[i].isEnabled()) {
				cards[i].getHitRect(hit);
				if (hit.contains(x, y) && listener != null) {
					listener.onCardClick(cards[i], position + i - 1);
				}
			}
		}
	}
}
