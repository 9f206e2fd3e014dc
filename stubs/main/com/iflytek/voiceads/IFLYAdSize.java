/*
 * Stand-in for iflytek's ad SDK (an ad service, not rebuilt here): the ad sizes it is given.
 */
package com.iflytek.voiceads;

public enum IFLYAdSize {
	FULLSCREEN
}
