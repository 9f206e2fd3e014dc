package com.fenmedor.cardview;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * The file path behind a Uri from the file chooser: a KitKat document of the primary external
 * storage or a raw download, a file Uri's own path, or a content Uri's file from its provider's
 * data column.
 */
public class GetPathFromUri4kitkat {

	public static String getPath(Context context, Uri uri) {
		if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			if ("primary".equalsIgnoreCase(split[0])) {
				return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
			}
		} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
			String id = DocumentsContract.getDocumentId(uri);
			if (id.startsWith("raw:")) {
				return id.substring(4);
			}
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = { MediaStore.MediaColumns.DATA };
			try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
				}
			}
			return null;
		}
		return uri.getPath();
	}
}
