/*
 * Opens the lamp control screen through the ColorLamp card with a recording SppChip. The tests
 * check that taps on the colour wheel become PWM frames, and that back or a dropped link closes
 * the screen and stops the link. They also check that back on the home screen stops the link but a
 * volume key does not. ColorLampFragment.mChatService is static, so its state, 3 while connected
 * and 0 after a stop in these asserts, can be read from any activity.
 */
package com.hs.color.lamp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenmedor.cardview.ColorLampFragment;
import com.fenmedor.cardview.HomeScreen;
import com.fenmedor.cardview.MainActivity;
import com.fenmedor.cardview.R;
import com.hs.spp.ota.SppChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ColorLampControlActivityTest {

	private MainActivity home;
	private SppChip chip;

	private ColorLampControlActivity openControlScreen() throws Exception {
		chip = new SppChip(HomeScreen.chipDevice());
		// The control screen is launched by the home screen; startedScreen fetches and starts it.
		home = HomeScreen.startAndConnect("ColorLamp");
		ColorLampControlActivity screen = HomeScreen.startedScreen(home, ColorLampControlActivity.class);
		assertEquals(3, ColorLampFragment.mChatService.getState());
		return screen;
	}

	/**
	 * Down and up at the same point and time form a tap, with coordinates relative to the view.
	 */
	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTouchOnTheWheelSendsItsColourToTheLamp() throws Exception {
		ColorLampControlActivity screen = openControlScreen();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		assertEquals(0, pager.getCurrentItem());
		// Paging is asynchronous, so the switch to page 1 is polled; the tab text turns green once
		// selected.
		screen.findViewById(R.id.tab_color_cntl).performClick();
		HomeScreen.waitFor(() -> pager.getCurrentItem() == 1);
		assertEquals(screen.getResources().getColor(R.color.green),
				((TextView) screen.findViewById(R.id.tab_color_cntl)).getCurrentTextColor());

		View wheel = ((ColorCntrlFragment) screen
				.getSupportFragmentManager().getFragments().get(1)).getView();
		// Taps 20 px right of the centre and 20 px below it. The right-hand tap must give a PWM
		// frame, the same layout pinned in SppCommandPacketTest, with data d0 ff 00 00, and the
		// tap below must give a different frame.
		float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f;
		touch(wheel, cx + 20, cy);
		HomeScreen.waitFor(() -> chip.frames.size() == 1);
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x07, (byte) 0x80, 0x00, 0x04, (byte) 0xd0,
				(byte) 0xff, 0x00, 0x00 }, chip.frames.get(0));
		touch(wheel, cx, cy + 20);
		HomeScreen.waitFor(() -> chip.frames.size() == 2);
		assertNotEquals(Arrays.toString(chip.frames.get(0)), Arrays.toString(chip.frames.get(1)));

		// Back finishes the screen, stops the music player and stops the link. A later tap only
		// shows a toast, and after the short sleep the frame count is still 2.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertFalse(MusicFragment.mediaPlayer.isPlaying());
		assertEquals(0, ColorLampFragment.mChatService.getState());
		touch(wheel, cx + 20, cy);
		assertEquals("spp not connected", ShadowToast.getTextOfLatestToast());
		Thread.sleep(100);
		assertEquals(2, chip.frames.size());
	}

	@Test
	public void theScreenClosesWhenTheLampDropsTheLink() throws Exception {
		ColorLampControlActivity screen = openControlScreen();
		// A second screen built and recreated still holds the wheel fragment at index 1; the drop
		// must finish both screens.
		ColorLampControlActivity rotated = Robolectric.buildActivity(ColorLampControlActivity.class).setup().recreate().get();
		assertTrue(rotated.getSupportFragmentManager().getFragments().get(1) instanceof ColorCntrlFragment);
		chip.drop();
		HomeScreen.waitFor(() -> screen.isFinishing() && rotated.isFinishing());
		assertEquals(0, ColorLampFragment.mChatService.getState());
	}

	@Test
	public void backOnTheHomeScreenStopsTheLampLinkAndAVolumeKeyDoesNot() throws Exception {
		openControlScreen();
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(3, ColorLampFragment.mChatService.getState());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, ColorLampFragment.mChatService.getState());
	}
}
