/*
 * Stand-in for the ad service's banner view (com.google.ads, a legacy ads SDK that no registry
 * serves). It shows nothing and loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here; the real view fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
