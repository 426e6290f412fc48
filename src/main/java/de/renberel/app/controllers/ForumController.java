/*
 * Manages the forum tab of the main activity, listing threads twenty per page. onSelection starts
 * a ForumThreadsUpdater on the shared pool only when it can flip mUpdating from false to true. The
 * updater's result sets the page, the total and the page controller, then hands the threads to
 * updateSecondaryList on the main thread, which stores them and rebuilds the list. The page, total
 * and threads are written to the saved state and read back in the constructor, so a recreated tab
 * can redraw without a request. The all-read action shows a dialog, posts to the server and then
 * reloads the current page; returning from a thread screen also reloads it.
 */
package de.renberel.app.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.ForumThreadActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AbsCommSync;
import de.renberel.app.util.PageController;
import de.renberel.app.vo.ForumThread;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * The forum tab: the list of recent threads, paged, with "all posts read". A thread opens
 * ForumThreadActivity. The page and the threads shown survive a recreation of the activity.
 */
public class ForumController extends Controller implements OnSelectionListener, View.OnClickListener {

	private static final int THREADS_PER_PAGE = 20;
	private static final String STATE_PAGE = "forumPage";
	private static final String STATE_THREADS = "forumThreads";
	private static final String STATE_TOTAL = "forumTotal";

	public PageController mPageController;
	protected final ProgressViewController mProgressViewController;
	/**
	 * Stays null until a page has loaded or been restored; tabSelected uses that to decide between
	 * fetching and redrawing.
	 */
	private ArrayList<ForumThread> mThreads;
	private int mPage;
	private int mTotalCount;

	@SuppressWarnings("unchecked")
	public ForumController(MainActivity mainActivity, DbAdapter dbAdapter, Bundle savedInstanceState) {
		mMainActivity = mainActivity;
		mProgressViewController = new ProgressViewController(mMainActivity, mHandler,
				R.id.listViewForumThreadsEmptyWaitIcon, R.id.listViewForumThreadsEmptyText, -1);
		mPageController = new PageController(mMainActivity, this, THREADS_PER_PAGE, true, false);
		if (savedInstanceState != null) {
			mPage = savedInstanceState.getInt(STATE_PAGE);
			mThreads = (ArrayList<ForumThread>) savedInstanceState.getSerializable(STATE_THREADS);
			mTotalCount = savedInstanceState.getInt(STATE_TOTAL);
			// Restoring the page controller's range brings the paging arrows back before any
			// request has run.
			mPageController.update(mPage, mTotalCount, THREADS_PER_PAGE);
		}
		registerListeners();
	}

	@Override
	public void tabSelected(boolean tabChanged) {
		mMainActivity.mApp.trackMainActivityPageView("/forum/threads");
		// With no threads yet, the saved page, or 0 on a fresh start, is fetched; otherwise the
		// list is only redrawn.
		if (mThreads == null) {
			onSelection(mPage);
		} else {
			updateView();
		}
	}

	@Override
	protected long[] getLastUpdateLocalAndServer() {
		return null;
	}

	@Override
	public void reloadContent() {
		onSelection(mPage);
	}

	@Override
	public void onSelection(int page) {
		// A new request starts only while mUpdating is false, and this call sets it. Selections
		// made meanwhile are dropped.
		if (mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new ForumThreadsUpdater(page));
		}
	}

	@Override
	public void updateSecondaryList(ArrayList<? extends Object> listData) {
		@SuppressWarnings("unchecked")
		final ArrayList<ForumThread> threads = (ArrayList<ForumThread>) listData;
		mThreads = threads;
		updateView();
	}

	@Override
	public void updateView() {
		final LinearLayout list = (LinearLayout) mMainActivity.findViewById(R.id.forumThreads);
		final View empty = mMainActivity.findViewById(R.id.listViewForumThreadsEmpty);
		list.removeAllViews();
		// Never loaded (null) and an empty page both show the empty view and hide the paging.
		if (mThreads == null || mThreads.isEmpty()) {
			mPageController.hide();
			empty.setVisibility(View.VISIBLE);
			return;
		}
		empty.setVisibility(View.GONE);
		mPageController.show();
		final android.content.SharedPreferences settings = mMainActivity.getSharedPreferences("Preferences", android.content.Context.MODE_PRIVATE);
		// While "dsjc" is set, the effective skin is the opposite of the stored "ds" value.
		final boolean darkSkin = settings.getBoolean("ds", false) ^ settings.getBoolean("dsjc", false);
		final DateFormat df = android.text.format.DateFormat.getDateFormat(mMainActivity);
		final android.content.res.Resources r = mMainActivity.getResources();
		for (ForumThread thread : mThreads) {
			// This controller is passed as the click listener; onClick expects each clicked view's
			// tag to be its ForumThread.
			list.addView(thread.toView(mMainActivity, this, true,
					r.getColor(R.color.forum_category_names_in_lists), r.getColor(R.color.grey),
					r.getColor(darkSkin ? R.color.dark_grey_dark : R.color.dark_grey_default),
					r.getColor(darkSkin ? R.color.main_text_dark : R.color.main_text_default),
					r.getColor(darkSkin ? R.color.head_text_dark : R.color.head_text_default), df));
		}
	}

	@Override
	public void onClick(View v) {
		final Intent intent = new Intent(mMainActivity, ForumThreadActivity.class);
		intent.putExtra(ForumThreadActivity.INTENT_KEY_THREAD, (ForumThread) v.getTag());
		// The request code lets onActivityResult below recognise the thread screen closing.
		mMainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_FORUM_THREAD_ACTIVITY);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mPageController.onCreateContextMenu(menu, v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mPageController.onContextItemSelected(item);
	}

	public void enableOptionsMenuItems(Menu menu, int allPostsReadId, int backId, int forwardId, int accountStatementId) {
		menu.findItem(allPostsReadId).setVisible(true);
		// The Back and Forward menu items mirror the page controller's arrows.
		menu.findItem(backId).setVisible(mPageController.mLeftArrowVisible);
		menu.findItem(forwardId).setVisible(mPageController.mRightArrowVisible);
		menu.findItem(accountStatementId).setVisible(false);
	}

	public void setAllPostsRead() {
		mMainActivity.showDialog(MainActivity.ID_DIALOG_SET_ALL_POSTS_READ_SENDER);
		THREAD_POOL.execute(new AllPostsReadSender());
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_PAGE, mPage);
		outState.putInt(STATE_TOTAL, mTotalCount);
		// Threads are left out when none have loaded yet, so after a restore tabSelected fetches
		// them again.
		if (mThreads != null)
			outState.putSerializable(STATE_THREADS, mThreads);
	}

	/**
	 * A closed thread screen may have changed which posts are read.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so the list reloads however the thread screen was
		// closed.
		if (requestCode == MainActivity.REQUEST_CODE_FORUM_THREAD_ACTIVITY) {
			reloadContent();
		}
	}

	protected class ForumThreadsUpdater extends AbsCommAsync {
		private final int mRequestedPage;

		protected ForumThreadsUpdater(int page) {
			super((RenbeRelApp) mMainActivity.getApplication(), mHandler, mProgressViewController, mUpdating);
			mRequestedPage = page;
		}

		@Override
		protected String createQueryForURL(String language) {
			// Page 2 asks for fr=40&mr=20. unr=1 is added when the unread-only preference is on.
			return "forum-threads?fr=" + mRequestedPage * THREADS_PER_PAGE + "&mr=" + THREADS_PER_PAGE
					+ (mMainActivity.mApp.mPreferences.isShowUnreadPostsOnly() ? "&unr=1" : "");
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {
			final ArrayList<ForumThread> threads = ForumThread.getThreadsFromJSONObject(json);
			// The page is stored only after a successful answer, so after a failed load
			// reloadContent retries the previous page.
			mPage = mRequestedPage;
			mTotalCount = json.getInt("tc");
			mPageController.update(mRequestedPage, mTotalCount, THREADS_PER_PAGE);
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_SECONDARY_LIST, ForumController.this, threads));
		}
	}

	protected class AllPostsReadSender extends AbsCommSync {
		protected AllPostsReadSender() {
			super(MainActivity.ID_DIALOG_SET_ALL_POSTS_READ_SENDER, mMainActivity, mHandler);
		}

		@Override
		protected String createQueryForURL() {
			return "forum-all-read";
		}

		@Override
		protected ArrayList<NameValuePair> getPostParams() {
			return null;
		}

		@Override
		protected void handleResult(JSONObject resultObject) {
			// The reload is posted to the main thread's handler because handleResult runs on the
			// worker thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					reloadContent();
				}
			});
		}

		@Override
		public void repeatRequest() {
			// A repeat runs setAllPostsRead again in full, so its dialog is shown once more.
			setAllPostsRead();
		}
	}
}
