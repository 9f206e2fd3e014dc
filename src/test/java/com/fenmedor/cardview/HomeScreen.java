package com.fenmedor.cardview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmedor.cardview.view.CardView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** What a user does on the home screen and its panels, as a finger gives it. */
public class HomeScreen {

	/** Brings the card with this title to the middle and taps it; returns the card. */
	public static View openCard(Activity activity, String title) {
		CardView cards = (CardView) activity.findViewById(R.id.cardView1);
		while (!title.equals(((TextView) centreCard(cards).findViewById(R.id.textView1)).getText())) {
			swipe(cards, -1);
		}
		View card = centreCard(cards);
		tapCentre(cards);
		return card;
	}

	/** Starts the app, opens the card with this title and links its panel to the chip's device. */
	public static MainActivity startAndConnect(String title) {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		openCard(home, title);
		connect(home, chipDevice());
		return home;
	}

	/** In the open panel: scan, let the device be found, tap it in the list. */
	public static void connect(Activity activity, BluetoothDevice device) {
		View panel = activity.findViewById(R.id.contentView);
		panel.findViewById(R.id.scanBtn).performClick();
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) panel.findViewById(R.id.list_device);
		if (list.getAdapter().getCount() != 1) {
			throw new AssertionError("the found device is not listed");
		}
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** Waits for the panel to start this screen, skipping other started intents, and starts it as Android would. */
	public static <T extends Activity> T startedScreen(Activity home, Class<T> screen) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(home).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		return Robolectric.buildActivity(screen, started[0]).setup().get();
	}

	/** Runs the main looper until the condition holds, at most 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** A device that Bluetooth, switched on, would find. */
	public static BluetoothDevice chipDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter.getRemoteDevice("00:11:22:33:44:55");
	}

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
