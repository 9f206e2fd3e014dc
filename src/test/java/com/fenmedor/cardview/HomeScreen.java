package com.fenmedor.cardview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenmedor.cardview.view.CardView;

/** Touches on the home carousel, as a finger gives them. */
public class HomeScreen {

	/** The card in the middle of the carousel. */
	public static View centreCard(CardView cards) {
		for (int i = 0; i < cards.getChildCount(); i++) {
			View card = cards.getChildAt(i);
			if (card.getLeft() == cards.getPaddingLeft()) {
				return card;
			}
		}
		throw new AssertionError("no card in the middle");
	}

	/** A horizontal swipe across half the carousel: direction -1 leftwards (next card), 1 back. */
	public static void swipe(CardView cards, int direction) {
		float y = cards.getHeight() / 2f;
		float from = cards.getWidth() / 2f;
		touch(cards, MotionEvent.ACTION_DOWN, from, y);
		touch(cards, MotionEvent.ACTION_MOVE, from + direction * cards.getWidth() / 4f, y);
		touch(cards, MotionEvent.ACTION_UP, from + direction * cards.getWidth() / 2f, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the card in the middle. */
	public static void tapCentre(CardView cards) {
		touch(cards, MotionEvent.ACTION_DOWN, cards.getWidth() / 2f, cards.getHeight() / 2f);
		touch(cards, MotionEvent.ACTION_UP, cards.getWidth() / 2f, cards.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
