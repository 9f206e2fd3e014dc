/*
 * Drives the launcher activity under Robolectric and checks three things: the home screen
 * carousel, the flash config file written to external storage at start, and the panels each card
 * opens. Tests read views by resource id. After each open or close they advance the main looper by
 * one second so the panel animations run to their end before visibility is checked. The rotation
 * test recreates the activity and expects the open panels to come back in the content view, with
 * the number of registered broadcast receivers unchanged.
 */
package com.fenmedor.cardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmedor.cardview.view.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Path of the config file the activity is expected to create at start; the second test writes
	 * it before start instead.
	 */
	private static File flashConfig() {
		return new File(Environment.getExternalStorageDirectory(), "HSTools/HS6620_flash_manager.dat");
	}

	/**
	 * Reads a card's title from its textView1; the cast fails if that id is not a TextView.
	 */
	private static String title(View card) {
		return ((TextView) card.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void startShowsTheCardsAndWritesTheDefaultFlashConfig() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		CardView cards = (CardView) activity.findViewById(R.id.cardView1);

		View first = HomeScreen.centreCard(cards);
		assertEquals("OTA", title(first));
		assertEquals("通过SPP对HS6600系列芯片进行空升级 ！", ((TextView) cards.getChildAt(2)
				.findViewById(R.id.textView2)).getText().toString());
		// The asserts expect one card of movement per swipe: -1 brings SPP_OTA to the centre, and
		// two swipes of +1 from there bring FM Music.
		HomeScreen.swipe(cards, -1);
		assertEquals("SPP_OTA", title(HomeScreen.centreCard(cards)));
		HomeScreen.swipe(cards, 1);
		HomeScreen.swipe(cards, 1);
		assertEquals("FM Music", title(HomeScreen.centreCard(cards)));

		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(flashConfig())) {
			config.load(in);
		}
		// The default file holds exactly twelve keys, and only two of them are checked by value.
		assertEquals(12, config.size());
		assertEquals("0x36363230", config.getProperty("magic_number"));
		assertEquals("0x010000", config.getProperty("cfg_default_size"));
	}

	@Test
	public void anExistingFlashConfigIsLeftAlone() throws Exception {
		// A one-key config written before start must survive as it is; a size of 1 afterwards
		// shows no default keys were merged into it.
		flashConfig().getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(flashConfig())) {
			out.write("app_offset=0x2000\n");
		}
		Robolectric.setupActivity(MainActivity.class);
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(flashConfig())) {
			config.load(in);
		}
		assertEquals(1, config.size());
		assertEquals("0x2000", config.getProperty("app_offset"));
	}

	/** Opens the card's panel over the disabled card, closes it and the card is enabled again. */
	private static View openAndClose(MainActivity activity, String title) {
		// The panel is taken as the last child of the content view, so this only holds while the
		// card's panel is the newest one added.
		View card = HomeScreen.openCard(activity, title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.contentView);
		View root = content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.VISIBLE, root.getVisibility());
		// While its panel is up the card is disabled, so it cannot be tapped a second time.
		assertFalse(card.isEnabled());

		root.findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, root.getVisibility());
		assertTrue(card.isEnabled());
		return root;
	}

	@Test
	public void aTappedCardFlipsItsPanelInAndTheCloseButtonFlipsItOut() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		for (String title : new String[] { "OTA", "SPP_OTA" }) {
			// Opening the same card again must show the very view returned by the first round,
			// visible and clickable, so the panel is reused and not rebuilt.
			View root = openAndClose(activity, title);
			HomeScreen.openCard(activity, title);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.VISIBLE, root.getVisibility());
			assertTrue(root.isClickable());
			root.findViewById(R.id.button).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void panelsComeBackAfterARotationAndClose() {
		HomeScreen.chipDevice();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		for (String title : new String[] { "OTA", "SPP_OTA", "ColorLamp", "FM Music" }) {
			openAndClose(controller.get(), title);
		}
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Counted before the recreate, so the equality below shows that recreation leaves the
		// receiver count unchanged.
		int receivers = app.getRegisteredReceivers().size();

		ViewGroup content = (ViewGroup) controller.recreate().get().findViewById(R.id.contentView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The four panels opened and closed before the rotation come back as the four children of
		// the new content view, and each must still close with its own button.
		assertEquals(4, content.getChildCount());
		assertEquals(receivers, app.getRegisteredReceivers().size());
		for (int i = 0; i < 4; i++) {
			View root = content.getChildAt(i);
			root.findViewById(R.id.button).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(View.GONE, root.getVisibility());
		}
	}
}
