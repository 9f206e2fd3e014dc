/*
 * Panel fragment that flips in over a clicked card and flips out when its button is pressed. show
 * disables the card and turns it to 90° over 300 ms, then turns the panel from -90° to 0° over 200
 * ms after a 300 ms delay. The close button turns the panel back to -90°, hides it and re-enables
 * the card. The card is kept in view so that the close path and initUI can reach it.
 */
package com.fenmedor.cardview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class TestFragment extends Fragment {

	private TextView tv;
	private View root;
	/**
	 * The card that opened the panel; it is null until show is first called.
	 */
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(getLayoutId(), container, false);
		initUI(root);
		return root;
	}

	/** The panel's layout; it holds at least textView and the close button. */
	protected int getLayoutId() {
		return R.layout.frag_layout;
	}

	private void initUI(final View root) {
		tv = root.findViewById(R.id.textView);
		root.setClickable(true);
		// A clickable root with an empty listener consumes taps so they do not reach the cards
		// beneath the panel.
		root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		root.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The root stops consuming taps as soon as closing starts; show makes it clickable
				// again.
				root.setClickable(false);
				ViewPropertyAnimator.animate(root).rotationY(-90).setDuration(200).setListener(
						new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								root.clearAnimation();
								root.setVisibility(View.GONE);
								if (view != null) {
									view.setEnabled(true);
								}
							}
						}
						);
			}
		});
		// On the first click show() returns before the view exists but has already stored the
		// card. This repeats its flip once the layout is built. A fragment that the system rebuilds
		// has no card and shows without the flip.
		if (view == null) {
			return;
		}
		ViewHelper.setRotationY(view, 0);
		ViewHelper.setRotationY(root, -90);
		root.setVisibility(View.VISIBLE);
		
		ViewPropertyAnimator.animate(view).rotationY(90).setDuration(300).setListener(null).setInterpolator(
				new AccelerateInterpolator()
				);
		
		ViewPropertyAnimator.animate(root).rotationY(0).setDuration(200).setStartDelay(300).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the panel covers the card, the card's rotation is reset to 0 so the card is
				// flat again when the panel closes.
				ViewHelper.setRotationY(view, 0);
			}
		});
	}

	public void show(final View view, Bundle b) {
		// The card is disabled here and is re-enabled only when the close animation ends, so the
		// same card cannot open the panel twice.
		view.setEnabled(false);
		this.view = view;
		if (root==null) {
			return;
		}
		root.setClickable(true);
		ViewHelper.setRotationY(view, 0);
		ViewHelper.setRotationY(root, -90);
		root.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(view).rotationY(90).setDuration(300).setListener(null).setInterpolator(
				new AccelerateInterpolator()
				);
		
		ViewPropertyAnimator.animate(root).rotationY(0).setDuration(200).setStartDelay(300).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewHelper.setRotationY(view, 0);
			}
		});
	}

}
