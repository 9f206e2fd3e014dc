/*
 * Stand-in for iflytek's ad SDK (an ad service, not rebuilt here): only the members the control
 * screens call. With no ad network, every load fails on the main thread.
 */
package com.iflytek.voiceads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IFLYFullScreenAd {

	/** The stand-in's answer to every load: no ad network is reachable. */
	public static final int ERROR_NO_NETWORK = 70200;

	private final String adUnitId;

	private IFLYFullScreenAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public static IFLYFullScreenAd createFullScreenAd(Activity activity, String adUnitId) {
		return new IFLYFullScreenAd(adUnitId);
	}

	public void setAdSize(IFLYAdSize size) {
	}

	public void setParameter(String key, String value) {
	}

	public void loadAd(final IFLYAdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailed(new AdError(ERROR_NO_NETWORK, "no ad network for " + adUnitId));
			}
		});
	}

	public void showAd() {
	}
}
