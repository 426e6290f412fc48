/*
 * A TextView that takes focus and clicks and restyles itself. setHighlighted switches between bold
 * and normal, and the underline paint flag is recomputed whenever focus or the underline setting
 * changes.
 */
package de.renberel.app.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that works as a link: focusable and clickable, optionally underlined while it has no
 * focus, and bold while highlighted (e.g. the selected sort order).
 */
public class FocusableTextView extends TextView {

	private boolean mUnderlinedWhenNotFocused;

	public FocusableTextView(Context context) {
		super(context);
		init();
	}

	public FocusableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFocusable(true);
		setClickable(true);
	}

	public void setUnderlinedWhenNotFocused(boolean underlined) {
		mUnderlinedWhenNotFocused = underlined;
		// Applies the setting at once rather than waiting for the next focus change.
		updateUnderline(isFocused());
	}

	public void setHighlighted(boolean highlighted) {
		setTypeface(null, highlighted ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateUnderline(focused);
	}

	private void updateUnderline(boolean focused) {
		final int flags = getPaintFlags();
		// Sets or clears only the underline bit and keeps the other paint flags. With the setting
		// on, gaining focus clears the underline and losing focus sets it again.
		setPaintFlags(mUnderlinedWhenNotFocused && !focused ? flags | Paint.UNDERLINE_TEXT_FLAG : flags & ~Paint.UNDERLINE_TEXT_FLAG);
	}
}
