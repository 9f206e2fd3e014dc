package com.fenmedor.cardview;

import com.hs.color.lamp.BluetoothChatService;
import com.hs.fm.FMControlActivity;

/**
 * The FM Music card's panel: links to the FM transmitter and opens its control screen.
 */
public class FMFragment extends DeviceLinkFragment {

	public static BluetoothChatService mChatService = null;

	public FMFragment() {
		super(FMControlActivity.class);
	}

	public FMFragment(MainActivity activity) {
		this();
	}

	@Override
	protected void setChatService(BluetoothChatService chatService) {
		mChatService = chatService;
	}
}
