/*
 * Seven hue stops make the gradient go round and end at red again where it started.
 */
package com.hs.color.lamp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel of the given size: hue by angle, clockwise from red at three o'clock. A touch on
 * the wheel reports the colour under the finger as ARGB.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final int mHeight;
	private final int mWidth;
	private final OnColorChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, int height, int width, OnColorChangedListener listener) {
		super(context);
		mHeight = height;
		mWidth = width;
		mListener = listener;
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			// Stop i sits at hue 60i: i = 2 is 120, i = 6 is 360, which is red.
			hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
		}
		// With null positions the seven stops are spaced evenly around the circle.
		mPaint.setShader(new SweepGradient(width / 2f, height / 2f, hues, null));
	}

	private float radius() {
		// The circle fills 45% of the shorter side, leaving a margin.
		return Math.min(mWidth, mHeight) * 0.45f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The fixed size ignores the parent's measure specs.
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mWidth / 2f, mHeight / 2f, radius(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - mWidth / 2f;
		float dy = event.getY() - mHeight / 2f;
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)
				&& Math.hypot(dx, dy) <= radius()) {
			// y grows downward, so atan2 measures clockwise from three o'clock, as the sweep
			// gradient does. Adding 360 maps negative angles into range: a touch straight above
			// the centre gives -90, which becomes 270.
			float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			mListener.colorChanged(Color.HSVToColor(new float[] { hue, 1f, 1f }));
		}
		// Consuming every event keeps MOVE events coming after DOWN, even outside the wheel.
		return true;
	}
}
