/*
 * Covers the FM screen: the station seek bar and its digit images, frequency frames sent to a
 * recording SppChip, a back key held until the ad answers, and a music page that lists mp3 files
 * and toggles playback. Pages are read from the support fragment manager by index, with 0 as the
 * song list and 1 as the station page. FMFragment.mChatService is static, so its state can be
 * checked after the link drops.
 */
package com.hs.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenmedor.cardview.FMFragment;
import com.fenmedor.cardview.HomeScreen;
import com.fenmedor.cardview.MainActivity;
import com.fenmedor.cardview.R;
import com.hs.color.lamp.MusicFragment;
import com.hs.spp.ota.SppChip;
import com.iflytek.voiceads.IFLYFullScreenAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FMControlActivityTest {

	/**
	 * Returns the resource a visible digit image was made from, or -1 when the image is hidden, so
	 * a blank leading digit reads as -1.
	 */
	private static int digit(View page, int id) {
		View image = page.findViewById(id);
		return image.getVisibility() == View.VISIBLE ? shadowOf(image.getBackground()).getCreatedFromResId() : -1;
	}

	/**
	 * Calls the stop-tracking listener directly, as a lifted finger would; setProgress on its own
	 * only redraws the digits and sends no frame.
	 */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	/** Back pressed and released; the release counts only when the press was tracked, as Android does. */
	private static void pressBack(FMControlActivity screen) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, down);
		if ((down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
			screen.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING));
		}
	}

	@Test
	public void releasingTheBarSendsTheStationToTheTransmitter() throws Exception {
		SppChip chip = new SppChip(HomeScreen.chipDevice());
		MainActivity home = HomeScreen.startAndConnect("FM Music");
		FMControlActivity screen = HomeScreen.startedScreen(home, FMControlActivity.class);
		// Without a network the ad reports ERROR_NO_NETWORK, and that report is shown as a toast.
		assertEquals(IFLYFullScreenAd.ERROR_NO_NETWORK + "****no ad network for YOUR_IFLY_AD_UNIT_ID",
				ShadowToast.getTextOfLatestToast());

		View page = screen.getSupportFragmentManager().getFragments().get(1).getView();
		// Digits and frames agree with 8750 + 10 × progress: 75 gives 9500 (0x251c, sent as 1c 25)
		// and 205 gives 10800 (0x2a30, sent as 30 2a, shown as 1 0 8). The start position shows
		// blank, 9, 5, 0, and progress 0 shows blank, 8, 7, 5.
		assertEquals(-1, digit(page, R.id.value1));
		assertEquals(R.drawable.figure_nine, digit(page, R.id.value2));
		assertEquals(R.drawable.figure_five, digit(page, R.id.value3));
		assertEquals(R.drawable.figure_zero, digit(page, R.id.value4));
		SeekBar bar = (SeekBar) page.findViewById(R.id.progressbar);
		release(bar, 75);
		HomeScreen.waitFor(() -> chip.frames.size() == 1);
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x05, 0x31, 0x00, 0x02, 0x1c, 0x25 }, chip.frames.get(0));
		release(bar, 205);
		HomeScreen.waitFor(() -> chip.frames.size() == 2);
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x05, 0x31, 0x00, 0x02, 0x30, 0x2a }, chip.frames.get(1));
		assertEquals(R.drawable.figure_one, digit(page, R.id.value1));
		assertEquals(R.drawable.figure_zero, digit(page, R.id.value2));
		assertEquals(R.drawable.figure_eight, digit(page, R.id.value3));

		bar.setProgress(0);
		assertEquals(-1, digit(page, R.id.value1));
		assertEquals(R.drawable.figure_eight, digit(page, R.id.value2));
		assertEquals(R.drawable.figure_seven, digit(page, R.id.value3));
		assertEquals(R.drawable.figure_five, digit(page, R.id.value4));
		chip.drop();
		HomeScreen.waitFor(() -> FMFragment.mChatService.getState() == 0);
		// Once the link is down, a release only shows a toast. A recreated screen behaves the
		// same, and the frame count stays at 2.
		release(bar, 0);
		assertEquals("spp not connected", ShadowToast.getTextOfLatestToast());
		FMControlActivity rotated = Robolectric.buildActivity(FMControlActivity.class).setup().recreate().get();
		// Reset so the next assert cannot pass on the earlier toast.
		ShadowToast.reset();
		release((SeekBar) rotated.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.progressbar), 0);
		assertEquals("spp not connected", ShadowToast.getTextOfLatestToast());
		Thread.sleep(100);
		assertEquals(2, chip.frames.size());

		pressBack(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backIsHeldUntilTheAdAnswers() {
		// Only created, never resumed. The first back is ignored while the ad is pending; idling
		// the main looper lets the ad answer, and then back finishes the screen.
		FMControlActivity screen = Robolectric.buildActivity(FMControlActivity.class).create().get();
		pressBack(screen);
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		pressBack(screen);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theMusicPagePlaysTheTappedSongAndAKeyStopsIt() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		// Each file is registered with ShadowMediaPlayer at 60 s so it can be prepared. notes.txt
		// is left out of the list, which shows only 2 songs.
		for (String name : new String[] { "a.mp3", "b.mp3", "notes.txt" }) {
			new File(music, name).createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(music, name).getPath()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		FMControlActivity screen = Robolectric.buildActivity(FMControlActivity.class).setup().get();
		ListView songs = (ListView) screen.getSupportFragmentManager().getFragments().get(0).getView();
		assertEquals(2, songs.getCount());

		// Tapping song 0 plays a.mp3 and tapping song 1 switches to b.mp3. Tapping the song that
		// is playing pauses it, and tapping it again resumes.
		songs.performItemClick(null, 0, 0);
		assertTrue(MusicFragment.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(new File(music, "a.mp3").getPath()), shadowOf(MusicFragment.mediaPlayer).getDataSource());
		songs.performItemClick(null, 1, 1);
		assertTrue(MusicFragment.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(new File(music, "b.mp3").getPath()), shadowOf(MusicFragment.mediaPlayer).getDataSource());
		songs.performItemClick(null, 1, 1);
		assertFalse(MusicFragment.mediaPlayer.isPlaying());
		songs.performItemClick(null, 1, 1);
		assertTrue(MusicFragment.mediaPlayer.isPlaying());

		// On this screen a volume key stops playback.
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(MusicFragment.mediaPlayer.isPlaying());
	}
}
