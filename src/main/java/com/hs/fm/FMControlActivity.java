/*
 * Hosts two pages in a ViewPager, the music fragment at index 0 and the FM control fragment at
 * index 1, with two tab labels and an underline view that slides as pages scroll. onPageSelected
 * drives changeState, which colours and scales the tab of the current page, and each tab click
 * jumps to its page. Creation also starts loading a full-screen ad. The ad listener sets isBack,
 * which onKeyDown checks before letting the back key through.
 */
package com.hs.fm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmedor.cardview.R;
import com.hs.color.lamp.MusicFragment;
import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYAdListener;
import com.iflytek.voiceads.IFLYAdSize;
import com.iflytek.voiceads.IFLYFullScreenAd;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class FMControlActivity extends FragmentActivity {

	private View line;
	private TextView tab_fm;
	private TextView tab_music;
	private ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	private int line_width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fm_activity_layout);
		tab_fm = findViewById(R.id.tab_color_cntl);
		tab_music = findViewById(R.id.tab_music);
		line = findViewById(R.id.line);
		initData();
		// Enlarging the music tab at once matches the pager's starting page 0, because changeState
		// only runs when a page is selected.
		ViewPropertyAnimator.animate(tab_music).scaleX(1.2f).setDuration(0);
		ViewPropertyAnimator.animate(tab_music).scaleY(1.2f).setDuration(0);

		fragments = new ArrayList<Fragment>();
		fragments.add(new MusicFragment(this));
		fragments.add(new FMCntrlFrangment(this));

		// The underline is one tab wide: the display width divided by the page count, so 1080 px
		// over 2 pages gives 540.
		line_width = this.getWindowManager().getDefaultDisplay().getWidth()
				/ fragments.size();
		line.getLayoutParams().width = line_width;
		line.requestLayout();
		viewPager = findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The pixel offset is divided as an int and truncated; with 540 px tabs, an offset
				// of 540 px from page 0 moves the line to 540 / 2 = 270, and settling on page 1
				// puts it at 540.
				float targetX = line_width * position + positionOffsetPixels
						/ fragments.size();
				ViewPropertyAnimator.animate(line).translationX(targetX)
						.setDuration(0);
			}

			@Override
			public void onPageSelected(int position) {
				changeState(position);
			}
		});

		tab_fm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		tab_music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Position 0 highlights the music tab and any other position the FM tab; the chosen tab turns
	 * green and grows to 1.2 times over 200 ms while the other goes back to normal size and gray.
	 */
	private void changeState(int position) {
		if (position == 0) {
			tab_music.setTextColor(getResources().getColor(R.color.green));
			tab_fm
					.setTextColor(getResources().getColor(R.color.gray_white));
			ViewPropertyAnimator.animate(tab_music).scaleX(1.2f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_music).scaleY(1.2f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_fm).scaleX(1)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_fm).scaleY(1)
					.setDuration(200);
		} else {
			tab_fm.setTextColor(getResources().getColor(
					R.color.green));
			tab_music.setTextColor(getResources().getColor(
					R.color.gray_white));
			ViewPropertyAnimator.animate(tab_music).scaleX(1)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_music).scaleY(1)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_fm).scaleX(1.2f)
					.setDuration(200);
			ViewPropertyAnimator.animate(tab_fm).scaleY(1.2f)
					.setDuration(200);
		}
	}

	/**
	 * Starts false, so back presses are swallowed until the ad listener reports a close or a
	 * failure; if neither callback fires, back stays blocked.
	 */
	private boolean isBack;
	private IFLYFullScreenAd fullScreenAd;

	/**
	 * The ad is shown as soon as it is received; a failed load shows the error code and
	 * description in a toast.
	 */
	private void initData() {
		fullScreenAd = IFLYFullScreenAd.createFullScreenAd(
				FMControlActivity.this,
				"YOUR_IFLY_AD_UNIT_ID");
		fullScreenAd.setAdSize(IFLYAdSize.FULLSCREEN);
		fullScreenAd.setParameter("show_time_fullscreen", "3000");
		fullScreenAd.setParameter("download_alert", "true");
		fullScreenAd.loadAd(new IFLYAdListener() {

			@Override
			public void onAdReceive() {
				fullScreenAd.showAd();
			}

			@Override
			public void onAdFailed(AdError error) {
				Toast.makeText(getApplicationContext(),
						error.getErrorCode() + "****" + error.getErrorDescription(),
						Toast.LENGTH_SHORT).show();
				isBack = true;
			}

			@Override
			public void onAdClose() {
				isBack = true;
			}

			@Override
			public void onAdClick() {

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Runs for every key, not only back, and before the back check, so even a swallowed back
		// press stops playback.
		if (MusicFragment.mediaPlayer.isPlaying()) {
			MusicFragment.mediaPlayer.stop();
		}
		// Back is blocked until the full-screen ad has closed or failed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isBack) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
