/*
 * Drives the paging bars of a list screen from the page state it is given and reports the page the
 * user picks. The screen calls update() with the loaded page, then show() on the UI thread to
 * apply it. Arrows, the page button and its context menu all go through the listener, and the page
 * stored here changes only on the next update().
 */
package de.renberel.app.util;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.appcenter.R;

/**
 * The paging bar of a list screen: arrows back and forward and a "page i / n" button that opens
 * a list of all pages. Pages are zero-based; a selected page goes to the listener. The bars use the
 * ids pageLeft, pageGoto, pageRight at the top and their Alt twins at the bottom; a screen without
 * them is paged through goBack and goForward alone.
 */
public class PageController implements View.OnClickListener {

	/**
	 * Group id that lets onContextItemSelected tell page entries apart from the activity's other
	 * menu items.
	 */
	private static final int MENU_GROUP_PAGES = 77;

	private final Activity mActivity;
	private final OnSelectionListener mListener;
	private final boolean mShowTopBar;
	private final boolean mHideWhenSinglePage;
	/**
	 * Index 0 holds the top bar's view and index 1 the bottom one; any of them may be null when
	 * the layout lacks it, and every use checks for that.
	 */
	private final View[] mLeft, mGoto, mRight;
	public volatile boolean mLeftArrowVisible, mRightArrowVisible;
	private volatile int mPage, mPageCount;

	/**
	 * @param showTopBar whether the bar at the top of the list is shown
	 * @param hideWhenSinglePage whether the bars are hidden while there is only one page
	 */
	public PageController(Activity activity, OnSelectionListener listener, int itemsPerPage,
			boolean showTopBar, boolean hideWhenSinglePage) {
		mActivity = activity;
		mListener = listener;
		mShowTopBar = showTopBar;
		mHideWhenSinglePage = hideWhenSinglePage;
		mLeft = new View[] {activity.findViewById(R.id.pageLeft), activity.findViewById(R.id.pageLeftAlt)};
		mGoto = new View[] {activity.findViewById(R.id.pageGoto), activity.findViewById(R.id.pageGotoAlt)};
		mRight = new View[] {activity.findViewById(R.id.pageRight), activity.findViewById(R.id.pageRightAlt)};
		for (int i = 0; i < 2; i++) {
			for (View v : new View[] {mLeft[i], mGoto[i], mRight[i]}) {
				if (v != null)
					v.setOnClickListener(this);
			}
			if (mGoto[i] != null)
				activity.registerForContextMenu(mGoto[i]);
		}
	}

	/**
	 * Only asks the listener; mPage stays the same until update() is called for the new page.
	 */
	public void goBack() {
		if (mPage > 0)
			mListener.onSelection(mPage - 1);
	}

	public void goForward() {
		if (mPage < mPageCount - 1)
			mListener.onSelection(mPage + 1);
	}

	/**
	 * Stores the state of the loaded page; may run on any thread. show() applies it.
	 */
	public void update(int page, int totalCount, int perPage) {
		mPage = page;
		// Rounds up: 45 items at 20 per page gives (45 + 19) / 20 = 3 pages, and 0 items still
		// counts as one page.
		mPageCount = Math.max(1, (totalCount + perPage - 1) / perPage);
		mLeftArrowVisible = page > 0;
		mRightArrowVisible = page < mPageCount - 1;
	}

	public void show() {
		final boolean visible = !(mHideWhenSinglePage && mPageCount <= 1);
		for (int i = 0; i < 2; i++) {
			// The bottom bar (i == 1) depends only on visible, while the top bar also needs
			// mShowTopBar.
			final boolean barVisible = visible && (i == 1 || mShowTopBar);
			// Hidden arrows become INVISIBLE and keep their space, while the page button becomes
			// GONE.
			setVisibility(mLeft[i], barVisible && mLeftArrowVisible ? View.VISIBLE : View.INVISIBLE);
			setVisibility(mRight[i], barVisible && mRightArrowVisible ? View.VISIBLE : View.INVISIBLE);
			setVisibility(mGoto[i], barVisible ? View.VISIBLE : View.GONE);
			if (mGoto[i] instanceof TextView)
				((TextView) mGoto[i]).setText((mPage + 1) + " / " + mPageCount);
		}
	}

	public void hide() {
		for (int i = 0; i < 2; i++) {
			setVisibility(mLeft[i], View.INVISIBLE);
			setVisibility(mRight[i], View.INVISIBLE);
			setVisibility(mGoto[i], View.GONE);
		}
	}

	private static void setVisibility(View v, int visibility) {
		if (v != null)
			v.setVisibility(visibility);
	}

	public void onCreateContextMenu(ContextMenu menu, View v) {
		if (v == mGoto[0] || v == mGoto[1]) {
			// Item ids are zero-based page numbers with one-based titles, and setGroupCheckable
			// with exclusive set to true marks the current page as the single checked entry.
			for (int i = 0; i < mPageCount; i++) {
				menu.add(MENU_GROUP_PAGES, i, i, String.valueOf(i + 1)).setChecked(i == mPage);
			}
			menu.setGroupCheckable(MENU_GROUP_PAGES, true, true);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != MENU_GROUP_PAGES)
			return false;
		mListener.onSelection(item.getItemId());
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == mLeft[0] || v == mLeft[1]) {
			goBack();
		} else if (v == mRight[0] || v == mRight[1]) {
			goForward();
		} else {
			// Only the page buttons can reach this branch, since only the three kinds of views get
			// this listener.
			mActivity.openContextMenu(v);
		}
	}
}
