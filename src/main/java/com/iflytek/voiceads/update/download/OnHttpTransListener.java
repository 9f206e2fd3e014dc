package com.iflytek.voiceads.update.download;

/**
 * What HttpDownloadTask reports of a transfer. onStart and onData return 0 to go on; any other
 * value ends the transfer with that status and getErrorMessage().
 */
public interface OnHttpTransListener {

	int onStart(long length, String mimeType, String url, String eTag, String contentDisposition,
			String contentLocation);

	int onData(byte[] buffer, int length);

	String getErrorMessage();

	void onFinish();

	void onCancel();

	void onError(int status, String message);
}
