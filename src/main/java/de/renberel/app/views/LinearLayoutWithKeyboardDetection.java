/*
 * Turns height changes of this layout into keyboard events for a single listener.
 */
package de.renberel.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reports the soft keyboard through its own height: with adjustResize the layout shrinks while
 * the keyboard is shown.
 */
public class LinearLayoutWithKeyboardDetection extends LinearLayout {

	private OnKeyboardChangeListener mListener;

	public LinearLayoutWithKeyboardDetection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An oldh of 0 means the first layout, not a keyboard change. Shrinking from 800 to 500
		// reports visible true with height 300, and growing back reports false with 300.
		if (mListener != null && oldh != 0 && h != oldh) {
			mListener.keyboardChanged(h < oldh, Math.abs(oldh - h));
		}
	}
}
