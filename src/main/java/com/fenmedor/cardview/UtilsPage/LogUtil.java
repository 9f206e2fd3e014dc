/*
 * Appends text lines to one log file per day under external storage and deletes the day files in a
 * fixed window of past dates. The constructor creates today's file and runs one cleanup. Each e
 * call switches to a new file when the date has changed, writes the app version as a prefix, and
 * starts a background cleanup unless mIsChecking shows one is already running.
 */
package com.fenmedor.cardview.UtilsPage;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LogUtil {
	private File mCacheFile;
	private String mFileName;
	private String mFileNameOri;
	private Context context;
	private volatile boolean mIsChecking;
	private Application application;

	public LogUtil(String tag, Context context) {
		this.context = context;
		mFileNameOri = tag;
		mFileName = makeFileName(getDate(0), tag);
		mCacheFile = makeFile(mFileName);
		checkAndDeleteLog();
	}

	public File makeFile(String name) {
		File file = null;
		File dir = new File(getSDpath() + "/log");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		file = new File(dir.getAbsolutePath() + "/" + name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public void e(String e) {
		if(!mFileName.equals(makeFileName(getDate(0), mFileNameOri))) {
			mFileName = makeFileName(getDate(0), mFileNameOri);
			mCacheFile = makeFile(mFileName);
		}
		FileOutputStream fos = null;
		BufferedOutputStream bw = null;
		try {
			if (!mCacheFile.exists()) {
				// If the file has been removed, it is recreated once; if that still fails, the
				// line is dropped.
				mCacheFile = makeFile(mFileName);
				if (!mCacheFile.exists()) {

					return;
				}
			}
			fos = new FileOutputStream(mCacheFile, true);
			bw = new BufferedOutputStream(fos);
			// getVersionName returns null when the package lookup fails, so the line then begins
			// with "null: ".
			bw.write((getVersionName() + ": " + e + "\r\n").getBytes());
			bw.flush();
			if (!mIsChecking) {
				checkFile();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					// Closing the buffered stream also closes the FileOutputStream beneath it.
					bw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void checkFile() {
		mIsChecking = true;
		new Thread() {
			@Override
			public void run() {
				super.run();
				checkAndDeleteLog();
				mIsChecking = false;
			}
		}.start();
	}

	public String getDate(int i) {
		Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
		if (i != 0) {
			// A negative i moves back that many days, so getDate(-3) is three days before today;
			// the US locale keeps the digits ASCII.
			ca.add(Calendar.DATE, i);
		}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return sdf.format(ca.getTime());
	}

	public String makeFileName(String date, String tag) {

		// The date is spliced in before the tag's first dot: tag "app.txt" with date D gives
		// "appD.txt", tag "app" gives "appD", and ".txt", whose dot is at index 0, gives ".txtD".
		int i = tag.indexOf(".");
		if (i > 0) {
			String _tag = tag.substring(0, i);
			return _tag + date + tag.substring(i);
		} else {
			return tag + date;
		}

	}

	public void checkAndDeleteLog() {
		File file = null;
		// Covers offsets -3 through -8, which is six files; today and the two days before it are
		// kept, and older files are not touched.
		for (int i = -3; i >= -8; i--) {
			file = new File(getSDpath() + "/log/" + makeFileName(getDate(i), mFileNameOri));
			if (file.exists()) {
				file.delete();
			}
		}

	}

	private String getSDpath() {
		String cacheDir = "/11111111111111111111111/" + context.getPackageName();
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return sdPath + cacheDir;
	}

	public String getVersionName() {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return packInfo.versionName;
	}
}
