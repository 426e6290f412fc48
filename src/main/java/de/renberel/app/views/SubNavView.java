/*
 * Extends NavView with a history stack: each change to another tab pushes the tab that was left,
 * and goBack() pops it.
 */
package de.renberel.app.views;

import android.content.Context;
import android.util.AttributeSet;

import de.renberel.appcenter.R;

import java.util.ArrayList;

/**
 * The sub-tabs of the apps tab: top apps, categories, search and my apps. It remembers the
 * sub-tabs shown before, so Back returns to them.
 */
public class SubNavView extends NavView {

	private final ArrayList<Integer> mHistory = new ArrayList<Integer>();

	public SubNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init() {
		setTabResIds(new int[] {R.string.apps_topApps_headline, R.string.apps_categories_headline,
				R.string.search_headline_apps, R.string.apps_myApps_headline});
	}

	@Override
	public void setSelection(int index) {
		// Nothing is pushed for the first selection or for a re-selection of the current tab.
		if (mSelection != -1 && mSelection != index)
			mHistory.add(mSelection);
		super.setSelection(index);
	}

	/**
	 * @return false when there is no sub-tab to go back to
	 */
	public boolean goBack() {
		if (mHistory.isEmpty())
			return false;
		final int previous = mHistory.remove(mHistory.size() - 1);
		mSelection = -1;
		// Calling NavView's version skips the override, so the tab reached by going back is not
		// pushed again. After tabs 0, 2, 1 the stack [0, 2] yields 2, then 0, then false.
		super.setSelection(previous);
		return true;
	}
}
