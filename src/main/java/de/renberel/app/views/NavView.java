/*
 * Fills a horizontal layout with one button per string resource and turns taps into selection
 * events. A tap maps to its indexOfChild, and setSelection marks that button selected and
 * unselects the rest. Subclasses can hook in by overriding setSelection, which onClick calls.
 */
package de.renberel.app.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.appcenter.R;

/**
 * The row of main tabs, one button per title. Selecting a tab, by a tap or by code, tells the
 * listener at once, also when it is the current tab.
 */
public class NavView extends LinearLayout implements View.OnClickListener {

	protected OnSelectionListener mListener;
	/**
	 * Stays -1 until the first selection, meaning no tab is chosen.
	 */
	protected int mSelection = -1;

	public NavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setTabResIds(int[] stringResIds) {
		removeAllViews();
		for (int resId : stringResIds) {
			addTab(resId);
		}
	}

	protected void addTab(int resId) {
		final Button button = new Button(getContext());
		button.setText(resId);
		button.setBackgroundResource(R.drawable.btn_blue);
		button.setTextColor(Color.WHITE);
		button.setOnClickListener(this);
		// Width 0 with weight 1 gives every tab an equal share of the row.
		addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setOnSelectionListener(OnSelectionListener listener) {
		mListener = listener;
	}

	public void setSelection(int index) {
		mSelection = index;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
		if (mListener != null)
			mListener.onSelection(index);
	}

	@Override
	public void onClick(View v) {
		setSelection(indexOfChild(v));
	}
}
