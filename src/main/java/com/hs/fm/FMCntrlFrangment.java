/*
 * Shows an FM frequency picker: a seek bar whose progress 0 to 205 maps to tenths of a MHz from
 * 87.5 to 108.0, drawn as four digit images plus a MHz label. Every progress change redraws the
 * digits. Releasing the thumb encodes the frequency and writes it as a packet through the
 * Bluetooth chat service, which is copied from FMFragment when the view is built. setStationValue
 * splits the formatted frequency text into digits, and getDigitResource maps each digit to a
 * drawable.
 */
package com.hs.fm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmedor.cardview.FMFragment;
import com.fenmedor.cardview.R;
import com.fenmedor.cardview.Utils;
import com.hs.color.lamp.BluetoothChatService;
import com.hs.color.lamp.SppCommandPacket;

import java.text.DecimalFormat;

public class FMCntrlFrangment extends Fragment {

	private String TAG = "FMCntrlFrangment";
	
	/**
	 * Initial frequency in tenths of a MHz (950 is 95.0); it only seeds the seek bar and digits in
	 * onCreateView and the listener never updates it.
	 */
	private int mCurrentStation = 950;

	private ImageView mThousandDigit = null;
	private ImageView mHundredDigit = null;
	private ImageView mSingleDigit = null;
	private ImageView mFloatDigit = null;

	private TextView mTextMHz = null;
	
	private SeekBar mFMProgressbar = null;

	/**
	 * Static, so it is shared by every instance; onCreateView reassigns it from FMFragment each
	 * time a view is built.
	 */
	public static BluetoothChatService mChatService = null;

	private Context context;
	private View root;

	/**
	 * The framework uses this no-arg constructor when it recreates the fragment; onCreateView then
	 * takes context from the hosting activity.
	 */
	public FMCntrlFrangment() {
		super();
	}

	/**
	 * The context given here is replaced by the hosting activity in onCreateView.
	 */
	public FMCntrlFrangment(Context context) {
		this.context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		root = View.inflate(getActivity(),R.layout.fm_ctl_frag, null);
		
		mChatService = FMFragment.mChatService;

		mTextMHz = root.findViewById(R.id.text_mhz);
		mTextMHz.setText("MHz");
		
		mFMProgressbar = root.findViewById(R.id.progressbar);

		mThousandDigit = root.findViewById(R.id.value1);
		mHundredDigit = root.findViewById(R.id.value2);
		mSingleDigit = root.findViewById(R.id.value3);
		mFloatDigit = root.findViewById(R.id.value4);
		
		// init seekbar
		mFMProgressbar.setMax(205);
		// Progress is the offset from 87.5 MHz in tenths: 950 - 875 gives 75, and the maximum of
		// 205 reaches 1080, which is 108.0.
		mFMProgressbar.setProgress(mCurrentStation - 875);
		mFMProgressbar.setOnSeekBarChangeListener(mSeekListener);
		// The pattern keeps one decimal, so 95.0 formats as "95.0" (length 4) and 108.0 as "108.0"
		// (length 5), the two shapes setStationValue parses.
		DecimalFormat fnum  = new DecimalFormat("##0.0");  
		String dd=fnum.format(mCurrentStation/10.0f);
		setStationValue(dd);
		return root;
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int pro = mFMProgressbar.getProgress();
			byte fm_array[] = new byte[2];
			// Progress 75 gives 950, and the value passed on is multiplied by ten again, so 9500
			// goes into the two-byte array; the top of the range gives 10800, which still fits in
			// 16 bits.
			long CurrentStation = pro + 875;
			DecimalFormat fnum  = new DecimalFormat("##0.0");  
			String dd=fnum.format((pro+875)/10.0f);   
			setStationValue(dd);
			Log.i(TAG, "<onStopTrackingTouch> pro="+pro+", mCurrentStation = "+mCurrentStation+", String.valueOf((float)(pro+875)/10)="+String.valueOf((float)(pro+875)/10));
			Utils.uint16_to_bytearray(CurrentStation * 10, fm_array);
			byte[] mCmdPacket = SppCommandPacket.getSendFmFrqCtrlPacket(fm_array);
			// With no service nothing is sent and no toast appears; otherwise a toast reports
			// either the missing connection or the send.
			if (null != mChatService) {
				// Check that we're actually connected (state 3) before trying anything
				if (mChatService.getState() != 3) {
					Toast.makeText(context, "spp not connected", Toast.LENGTH_SHORT).show();
					return;
				} else {
					mChatService.write(mCmdPacket);
					Toast.makeText(context, "spp send command", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// Also runs for programmatic changes such as the setProgress call in onCreateView, so the
		// digits follow the thumb while dragging.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Log.i(TAG, "<onProgressChanged> progress="+progress);
			DecimalFormat fnum  = new DecimalFormat("##0.0");  
			String dd=fnum.format((progress+875)/10.0f);   
			setStationValue(dd);
		}
	};
	
	/**
	 * Reads digits by fixed index and skips the decimal point: "87.5" hides the thousands image
	 * and shows 8, 7, 5, while "108.0" shows 1, 0, 8, 0. Any other length leaves all four digits
	 * at zero with the thousands image visible.
	 */
	private void setStationValue(String stationWithoutFloat) {
		Log.i(TAG,"<setStationValue> stationWithoutFloat = " + stationWithoutFloat);
		int thousandDigit = 0;
		int hundredDigit = 0;
		int singleDigit = 0;
		int floatDigit = 0;
		if (stationWithoutFloat.length() == 5) {
			thousandDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(0)));
			hundredDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(1)));
			singleDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(2)));
			floatDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(4)));
		} else if (stationWithoutFloat.length() == 4) {
			thousandDigit = -1;
			hundredDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(0)));
			singleDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(1)));
			floatDigit = Integer.parseInt(String.valueOf(stationWithoutFloat.charAt(3)));
		}
		// -1 marks a three-digit frequency; INVISIBLE rather than GONE keeps the image's space in
		// the layout.
		if (thousandDigit == -1) {
			mThousandDigit.setBackgroundResource(R.drawable.figure_zero);
			mThousandDigit.setVisibility(View.INVISIBLE);
		} else {
			mThousandDigit.setVisibility(View.VISIBLE);
			mThousandDigit.setBackgroundResource(getDigitResource(thousandDigit));
		}
		mHundredDigit.setBackgroundResource(getDigitResource(hundredDigit));
		mSingleDigit.setBackgroundResource(getDigitResource(singleDigit));
		mFloatDigit.setBackgroundResource(getDigitResource(floatDigit));
	}
	
	/**
	 * Maps 0 to 9 to the matching figure drawable; any other value gets figure_one.
	 */
	private int getDigitResource(int num) {
		int drawableId;
		switch(num) {
		case 0:
			drawableId = R.drawable.figure_zero;
			break;
		case 1:
			drawableId = R.drawable.figure_one;
			break;
		case 2:
			drawableId = R.drawable.figure_two;
			break;
		case 3:
			drawableId = R.drawable.figure_three;
			break;
		case 4:
			drawableId = R.drawable.figure_four;
			break;
		case 5:
			drawableId = R.drawable.figure_five;
			break;
		case 6:
			drawableId = R.drawable.figure_six;
			break;
		case 7:
			drawableId = R.drawable.figure_seven;
			break;
		case 8:
			drawableId = R.drawable.figure_eight;
			break;
		case 9:
			drawableId = R.drawable.figure_nine;
			break;
		default:
			drawableId = R.drawable.figure_one;
			break;
		}
		return drawableId;
	}
}
