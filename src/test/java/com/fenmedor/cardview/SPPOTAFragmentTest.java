/*
 * Exercises the SPP OTA panel against an SppChip that records every frame the app writes. Each
 * test connects through the home screen and waits for the download button to become enabled. It
 * then drives the buttons and the file chooser, polling for toasts or frame counts because the
 * link answers off the main thread. Tests that connect finish by dropping the link and waiting for
 * the static chat service to return to state 0, since that service outlives the activity.
 */
package com.fenmedor.cardview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.hs.color.lamp.SppCommandPacket;
import com.hs.spp.ota.SppChip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class SPPOTAFragmentTest {

	/**
	 * Set by connectToChip and shared by the test body and pick.
	 */
	private MainActivity activity;
	private SppChip chip;

	private View connectToChip() throws Exception {
		chip = new SppChip(HomeScreen.chipDevice());
		activity = HomeScreen.startAndConnect("SPP_OTA");
		final View download = activity.findViewById(R.id.downloadBtn);
		// An enabled download button marks a finished connect, and the toast checked next confirms
		// it.
		HomeScreen.waitFor(() -> download.isEnabled());
		assertEquals("spp connect success!!!", ShadowToast.getTextOfLatestToast());
		return download;
	}

	/** Picks this file in the panel's file chooser. */
	private void pick(Uri file) {
		activity.findViewById(R.id.applicationBtn).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// The button starts a chooser for a result; feeding RESULT_OK back with the uri plays the
		// user's pick.
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
	}

	@Test
	public void downloadSendsTheFirmwareAndResetsTheChip() throws Exception {
		View download = connectToChip();
		// 2500 bytes from a fixed seed need three 1024-byte blocks, which gives a progress max of
		// 3. The chip then holds 3072 bytes, the firmware followed by 572 zero bytes, which is
		// exactly what Arrays.copyOf pads with.
		byte[] firmware = new byte[2500];
		new Random(7).nextBytes(firmware);
		File file = new File(Environment.getExternalStorageDirectory(), "Download/fw.bin");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), firmware);
		pick(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/fw.bin"));

		download.performClick();
		// Four frames in all; the three after the first are checked below: an MCU control packet,
		// a watchdog packet and a closing MCU control packet.
		HomeScreen.waitFor(() -> chip.frames.size() == 4);
		HomeScreen.waitFor(() -> "File transmit over successfully!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, ((ProgressBar) activity.findViewById(R.id.progressBar)).getMax());
		assertArrayEquals(Arrays.copyOf(firmware, 3072), chip.image.toByteArray());
		assertArrayEquals(SppCommandPacket.getMcuCtrlPacket(new byte[] { 0, 0, 0x0D, 0x40 }, 1), chip.frames.get(1));
		assertArrayEquals(SppCommandPacket.getWatchdogCtrlPacket(), chip.frames.get(2));
		assertArrayEquals(SppCommandPacket.getMcuCtrlPacket(new byte[] { 0x08, (byte) 0xED, 0x00, (byte) 0xE0 }, 0x20001000),
				chip.frames.get(3));

		// A raw downloads document uri and a plain file uri must both resolve to the same file
		// path.
		Uri raw = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + file.getPath());
		assertEquals(file.getPath(), GetPathFromUri4kitkat.getPath(activity, raw));
		assertEquals(file.getPath(), GetPathFromUri4kitkat.getPath(activity, Uri.fromFile(file)));
		// The link ends within the test, so its late state change reaches no other test.
		chip.drop();
		HomeScreen.waitFor(() -> SPPOTAFragment.mChatService.getState() == 0);
		// Idling after the wait delivers the drop's posted callbacks inside this test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eraseNoFileAndALostLink() throws Exception {
		View download = connectToChip();
		// Erase writes a single 8-byte command as the first frame and reports success by toast.
		activity.findViewById(R.id.eraseBtn).performClick();
		HomeScreen.waitFor(() -> "Erase config data successfull!".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(new byte[] { 0x01, 0x60, (byte) 0xfd, 0x04, 0x01, 0x00, 0x04, 0x00 }, chip.frames.get(0));

		// With no file picked, download fails with error code -1 and leaves the button enabled.
		download.performClick();
		HomeScreen.waitFor(() -> "File transmit failed!\n Error Code :-1".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(download.isEnabled());
		// A file uri to a file that does not exist makes the read fail, and the progress bar is
		// hidden again.
		pick(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "missing.bin")));
		download.performClick();
		HomeScreen.waitFor(() -> download.isEnabled());
		assertTrue(ShadowToast.showedToast("Read the application file failed!"));
		assertEquals(ProgressBar.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

		chip.drop();
		HomeScreen.waitFor(() -> SPPOTAFragment.mChatService.getState() == 0);
		shadowOf(Looper.getMainLooper()).idle();
		// After the link is lost, both the download and erase buttons are disabled.
		assertTrue(ShadowToast.showedToast("Device connection was lost"));
		assertFalse(download.isEnabled());
		assertFalse(activity.findViewById(R.id.eraseBtn).isEnabled());
	}

	@Test
	public void aScanWithBluetoothOffListsNothing() {
		// Cleared because the static service may be left over from another test; with the adapter
		// off, the scan lists no devices.
		SPPOTAFragment.mChatService = null;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		activity = Robolectric.setupActivity(MainActivity.class);
		HomeScreen.openCard(activity, "SPP_OTA");
		activity.findViewById(R.id.scanBtn).performClick();
		assertEquals(0, ((ListView) activity.findViewById(R.id.list_device)).getCount());
	}
}
