package com.fenmedor.cardview;

/**
 * The OTA card's panel: the plain card-flip panel of TestFragment.
 */
public class OTAFragment extends TestFragment {

	public OTAFragment() {
	}

	public OTAFragment(MainActivity activity) {
	}
}
