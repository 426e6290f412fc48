/*
 * Builds a focusable, clickable row whose StateListDrawable background switches colour by state.
 */
package de.renberel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.LinearLayout;

/**
 * A clickable list row whose background shows when it is pressed or focused.
 */
public class LinearLayoutWithStatusBG extends LinearLayout {

	public LinearLayoutWithStatusBG(Context context) {
		super(context);
		final StateListDrawable background = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches, so pressed wins over focused.
		// The empty set matches any state, so it must come last as the transparent default.
		background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.rgb(0xff, 0xa5, 0x00)));
		background.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.rgb(0x5a, 0x8a, 0xd0)));
		background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
		setBackgroundDrawable(background);
		setFocusable(true);
		setClickable(true);
	}
}
