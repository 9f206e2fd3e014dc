package com.fenmedor.cardview;

import com.hs.color.lamp.BluetoothChatService;
import com.hs.color.lamp.ColorLampControlActivity;

/**
 * The ColorLamp card's panel: links to the lamp and opens its control screen.
 */
public class ColorLampFragment extends DeviceLinkFragment {

	public static BluetoothChatService mChatService = null;

	public ColorLampFragment() {
		super(ColorLampControlActivity.class);
	}

	public ColorLampFragment(MainActivity activity) {
		this();
	}

	@Override
	protected void setChatService(BluetoothChatService chatService) {
		mChatService = chatService;
	}
}
