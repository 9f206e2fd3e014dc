/*
 * Shows a full-width colour picker and turns each colour it reports into a PWM control packet sent
 * over the Bluetooth SPP service. The service is read from ColorLampFragment each time the view is
 * built. It is kept in a static field that ColorLampControlActivity also polls and stops.
 */
package com.hs.color.lamp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenmedor.cardview.ColorLampFragment;
import com.fenmedor.cardview.R;
import com.fenmedor.cardview.Utils;

/**
 * Page that sends each picked colour to the lamp as a PWM packet. onCreateView takes context from
 * the hosting activity, so the system can rebuild it with the no-argument constructor.
 */
public class ColorCntrlFragment extends Fragment
{
	private Context context;
	private View root;
	private ColorPickerDialog dialog = null;
	/**
	 * Static, so every instance and ColorLampControlActivity see the same service; it is only
	 * refreshed in onCreateView.
	 */
	static public BluetoothChatService mChatService = null;
	public ColorCntrlFragment()
	{
			
	}
	public ColorCntrlFragment(Context context)
	{
		this.context=context;
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		context = getActivity();
		root = View.inflate(getActivity(), R.layout.color_ctl_frag, null);
		mChatService= ColorLampFragment.mChatService;
		WindowManager windowManager =  ((Activity) context).getWindow()
				.getWindowManager();
		// The picker takes 70% of the display height, e.g. 1920 px gives 1344.
		int view_height = (int) (windowManager.getDefaultDisplay().getHeight() * 0.7F);
		int view_width = windowManager.getDefaultDisplay().getWidth();

		ColorPickerView myView = new ColorPickerView(context, view_height,
				view_width, new ColorPickerView.OnColorChangedListener() {

					@Override
					public void colorChanged(int color)
					{
						 byte[] color_array = new byte[4];
						 Utils.int4_to_bytearray(color, color_array);
						 Utils.swap_byte_array(color_array);
						 // Byte 0 is replaced with the fixed value 0xd0, so only bytes 1 to 3 come
						 // from the picked colour; this 4-byte payload yields an 11-byte packet.
						 color_array[0]=(byte) 0xd0;
						 byte[] mCmdPacket = SppCommandPacket.getSendPWMCtrlPacket(color_array);
						 
						 	// With no service nothing is sent and no message appears; a service in
						 	// any state other than 3 gets a toast instead.
						 	if (mChatService != null)
							{
	
								// 3: connected
								if (mChatService.getState() != 3)
								{
									Toast.makeText(context, "spp not connected",
											Toast.LENGTH_SHORT).show();
									return;
								}
								
								mChatService.write(mCmdPacket);
								Log.i("ColorCntrlFragment", "spp send command");
							}
						
						  
					}
				});

		return myView;

	}

}
