/*
 * Small shared helpers: runtime permission requests, dp to pixel conversion, saving Properties to
 * a file, reading a whole file, integer preferences, and packing integers into byte arrays and
 * back.
 */
package com.fenmedor.cardview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

/**
 * Helpers shared by the screens. Multi-byte values are little-endian: int4_to_bytearray(3, b)
 * gives {3, 0, 0, 0}.
 */
public class Utils {

	/** When true the home screen shows only the LED cards, without "FM Music". */
	public static boolean UI_ONLY_SURPPORT_LED = false;

	/**
	 * The four permissions are requested together in one dialog round.
	 */
	private static final String[] RUNTIME_PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/** True on Android 6.0 and later, where dangerous permissions are asked for at run time. */
	public static boolean systemVersionJudgment() {
		// M is API level 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static void requestPermissions(Activity activity) {
		// Request code 0; the result arrives in the activity's onRequestPermissionsResult.
		ActivityCompat.requestPermissions(activity, RUNTIME_PERMISSIONS, 0);
	}

	public static int convertDpToPixelInt(Context context, float dp) {
		// The cast truncates: 10 dp at density 1.5 gives 15, and 10.5 dp gives 15 rather than 16.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static void saveConfig(Context context, String path, Properties properties) {
		// Replaces any existing file; the stream is closed even when store fails, and an
		// IOException is only printed, so the caller is not told.
		try (OutputStream out = new FileOutputStream(path)) {
			properties.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The file's bytes, or null when there is no path. */
	public static byte[] readSDFile(String path) throws IOException {
		return path == null ? null : Files.readAllBytes(Paths.get(path));
	}

	public static int getSpIntegerValue(Context context, String key) {
		// A missing key reads as 0.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}

	public static void saveSpIntegerValue(Context context, String key, int value) {
		// apply saves in the background and does not report failure.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}

	public static void int4_to_bytearray(int value, byte[] buf) {
		for (int i = 0; i < 4; i++) {
			// Byte i holds bits 8i to 8i+7: 0x01020304 gives {4, 3, 2, 1}. buf needs at least 4
			// elements.
			buf[i] = (byte) (value >> (8 * i));
		}
	}

	public static int bytearray_to_int4(byte[] buf) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Masking stops sign extension: the byte -1 contributes 255 rather than filling the
			// upper bits with ones. {4, 3, 2, 1} gives 0x01020304.
			value |= (buf[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	public static void uint16_to_bytearray(long value, byte[] buf) {
		// Only the low 16 bits are kept: 0x12345 gives {0x45, 0x23}.
		buf[0] = (byte) value;
		buf[1] = (byte) (value >> 8);
	}

	public static void swap_byte_array(byte[] buf) {
		// Reverses the whole array in place, turning little-endian into big-endian; arrays of
		// length 0 or 1 stay unchanged.
		for (int i = 0, j = buf.length - 1; i < j; i++, j--) {
			byte b = buf[i];
			buf[i] = buf[j];
			buf[j] = b;
		}
	}

	public static void java_memset(byte[] buf, int pos, byte value, int len) {
		// Sets len bytes starting at pos; Arrays.fill throws if the range goes past the end of
		// buf.
		Arrays.fill(buf, pos, pos + len, value);
	}
}
