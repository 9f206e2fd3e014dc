/*
 * Stand-in for iflytek's ad SDK (an ad service, not rebuilt here): what a loaded ad reports.
 */
package com.iflytek.voiceads;

public interface IFLYAdListener {

	void onAdReceive();

	void onAdFailed(AdError error);

	void onAdClose();

	void onAdClick();
}
