/*
 * Hosts a tabbed pager with a music page, left out when Utils.UI_ONLY_SURPPORT_LED is set, and a
 * colour-control page. The tab label of the selected page grows and turns green, and an underline
 * slides with the swipe. A Timer polls the Bluetooth service shared through
 * ColorCntrlFragment.mChatService and closes the activity once it leaves state 3, the code's
 * connected value. The back key stops music playback and that service before finishing.
 */
package com.hs.color.lamp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fenmedor.cardview.R;
import com.fenmedor.cardview.Utils;
import com.iflytek.voiceads.IFLYFullScreenAd;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ColorLampControlActivity extends FragmentActivity
{

	private ViewPager viewPager;
	private TextView tab_music, tab_color_cntl;
	private View line;
	private ArrayList<Fragment> fragments;
	private int line_width;
	private boolean isBack;
	private IFLYFullScreenAd iv;
	private Timer check_device_work_timer = null;
	/**
	 * Runs on the Timer's background thread, not the UI thread. A TimerTask instance can be
	 * scheduled only once, which holds because onCreate schedules it once per activity.
	 */
	TimerTask check_device_work = new TimerTask() {
		@Override
		public void run()
		{

			// 3: connected
			if (ColorCntrlFragment.mChatService
					.getState() != 3)
			{
				finish();
			}
			
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_lamp_cntl);
		tab_color_cntl = findViewById(R.id.tab_color_cntl);
		tab_music = findViewById(R.id.tab_music);
		line = findViewById(R.id.line);
		initData();
		// Zero-duration scaling puts the music tab in its selected look at start, matching page 0.
		ViewPropertyAnimator.animate(tab_music).scaleX(1.2f)
				.setDuration(0);
		ViewPropertyAnimator.animate(tab_music).scaleY(1.2f)
				.setDuration(0);
		fragments = new ArrayList<Fragment>();
		if (!Utils.UI_ONLY_SURPPORT_LED)
			fragments.add(new MusicFragment(this));
		fragments.add(new ColorCntrlFragment(this));
		// The underline spans one page's share of the screen width: 1080 px with two pages gives
		// 540, and with only the colour page it gives 1080.
		line_width = getWindowManager().getDefaultDisplay().getWidth() / fragments.size();
		line.getLayoutParams().width = line_width;
		line.requestLayout();
		viewPager = findViewById(R.id.viewPager);
		viewPager
				.setAdapter(new FragmentStatePagerAdapter(
						getSupportFragmentManager())
				{

					public int getCount()
					{
						return fragments.size();
					}

					// Returns the instance built in onCreate for that position rather than a new
					// fragment each time the adapter asks.
					public Fragment getItem(int position)
					{
						return fragments.get(position);
					}
				});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			public void onPageSelected(int position)
			{
				changeState(position);
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels)
			{
				// Offset pixels are divided by the page count so the line moves one tab width per
				// page. With two pages on a 1080 px screen, halfway from page 0 gives 0*540 +
				// 540/2 = 270; integer division drops any remainder.
				float targetX = (position * line_width)
						+ (positionOffsetPixels / fragments.size());
				ViewPropertyAnimator.animate(line)
						.translationX(targetX).setDuration(0);
			}

			public void onPageScrollStateChanged(int state)
			{

			}
		});
		tab_color_cntl.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				// These indices assume the music page sits at 0 and the colour page at 1.
				viewPager.setCurrentItem(1);
			}
		});
		tab_music.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				viewPager.setCurrentItem(0);
			}
		});
		check_device_work_timer= new Timer(); 
		// The first check runs after 500 ms, then every 2300 ms until onDestroy cancels the timer.
		check_device_work_timer.schedule(check_device_work, 500, 2300);
		
	}

	protected void onDestroy()
	{
		super.onDestroy();
		check_device_work_timer.cancel();
		
	}
	protected void onStop()
	{
		super.onStop();
	
		
	}

	/**
	 * Position 0 highlights the music tab and any other position the colour tab; both tabs animate
	 * their scale over 200 ms.
	 */
	private void changeState(int position)
	{
		if (position == 0)
		{
			tab_music.setTextColor(getResources().getColor(R.color.green));
			tab_color_cntl.setTextColor(getResources().getColor(
					R.color.gray_white));
			ViewPropertyAnimator.animate(tab_music).scaleX(1.2f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_music).scaleY(1.2f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_color_cntl).scaleX(1.0f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_color_cntl).scaleY(1.0f)
					.setDuration(200);
		} else
		{
			tab_color_cntl.setTextColor(getResources().getColor(R.color.green));
			tab_music.setTextColor(getResources().getColor(R.color.gray_white));
			ViewPropertyAnimator.animate(tab_music).scaleX(1.0f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_music).scaleY(1.0f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_color_cntl).scaleX(1.2f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_color_cntl).scaleY(1.2f)
					.setDuration(200);
		}
	}

	private void initData()
	{
	}
	/**
	 * Back key stops playback and the connection, then closes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			if(!Utils.UI_ONLY_SURPPORT_LED)
			{if (MusicFragment.mediaPlayer.isPlaying())
			{
				MusicFragment.mediaPlayer.stop();
			}}
			ColorCntrlFragment.mChatService.stop();
			finish();
			
		}

		// The event is still passed to the superclass, even after the back key has called
		// finish().
		return super.onKeyDown(keyCode, event);
	}
}
