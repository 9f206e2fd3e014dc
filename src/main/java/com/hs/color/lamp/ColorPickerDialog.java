/*
 * Dialog whose only content is a colour wheel of the given height and width that reports picked
 * colours to the listener.
 */
package com.hs.color.lamp;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that holds a ColorPickerView.
 */
public class ColorPickerDialog extends Dialog {

	public ColorPickerDialog(Context context, int height, int width,
			ColorPickerView.OnColorChangedListener listener) {
		super(context);
		setContentView(new ColorPickerView(context, height, width, listener));
	}
}
