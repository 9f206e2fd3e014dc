/*
 * Checks that LogUtil writes lines to a per-day log file and prunes older files, and that the OTA
 * version codes round-trip through the app's preferences. Both use Robolectric's application
 * context and external storage.
 */
package com.fenmedor.cardview.UtilsPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.fenmedor.cardview.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsPageTest {

	/**
	 * Builds the expected name "app" + yyyy-MM-dd + ".log" for a day counted back from today, so
	 * daysAgo 1 gives yesterday's file; Locale.US keeps the digits in ASCII.
	 */
	private static File dayLog(File dir, int daysAgo) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysAgo);
		return new File(dir, "app" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + ".log");
	}

	@Test
	public void logLinesGoToTodaysFileAndOldFilesAreDeleted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(Environment.getExternalStorageDirectory(),
				"11111111111111111111111/" + context.getPackageName() + "/log");
		dir.mkdirs();
		// Of the files made 1, 2, 3, 8 and 9 days back, the asserts below expect 1, 2 and 9 to
		// remain and 3 and 8 to be removed.
		for (int daysAgo : new int[] { 1, 2, 3, 8, 9 }) {
			dayLog(dir, daysAgo).createNewFile();
		}

		LogUtil log = new LogUtil("app.log", context);
		log.e("x");
		log.e("y");

		// Each line is written as "1.0: " plus the text and a CRLF, in today's file.
		assertEquals("1.0: x\r\n1.0: y\r\n", new String(Files.readAllBytes(dayLog(dir, 0).toPath()), StandardCharsets.UTF_8));
		assertTrue(dayLog(dir, 1).exists());
		assertTrue(dayLog(dir, 2).exists());
		assertFalse(dayLog(dir, 3).exists());
		assertFalse(dayLog(dir, 8).exists());
		assertTrue(dayLog(dir, 9).exists());
	}

	@Test
	public void otaVersionCodesAreKeptInTheAppsPreferences() {
		MySpUtils.saveOTABaseVersionCode(7);
		assertEquals(7, MySpUtils.getOTABaseVersionCode());
		// An unset code reads as 0; a value saved under "ota_version" through Utils is then read
		// back by MySpUtils, so both use the same preferences.
		assertEquals(0, MySpUtils.getOTAVersionCode());
		Utils.saveSpIntegerValue(MySpUtils.mContext, "ota_version", 3);
		assertEquals(3, MySpUtils.getOTAVersionCode());
	}
}
