/*
 * Adds five ImageViews on construction, all showing empty stars, and setRating() redraws each one
 * as filled or empty.
 */
package de.renberel.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.renberel.appcenter.R;

/**
 * Five stars, the first ones filled for the rating.
 */
public class RatingView extends LinearLayout {

	private static final int STARS = 5;

	public RatingView(Context context) {
		super(context);
		init();
	}

	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		for (int i = 0; i < STARS; i++) {
			addView(new ImageView(getContext()));
		}
		setRating(0);
	}

	public void setRating(int stars) {
		// Child i is filled when i < stars: 3 fills the first three, 0 or less fills none, and
		// more than 5 fills all five.
		for (int i = 0; i < STARS; i++) {
			((ImageView) getChildAt(i)).setImageResource(i < stars ? R.drawable.star_active : R.drawable.star_inactive);
		}
	}
}
