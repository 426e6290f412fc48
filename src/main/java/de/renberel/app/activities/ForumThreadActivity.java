/*
 * Shows one forum thread's posts, ten per page. The thread arrives as a serializable intent extra,
 * and each page selection runs a PostsUpdater on the shared thread pool. Its result replaces
 * mPosts and the page controller's range, then control returns to the main thread through a
 * MainThreadTaskRunner. enableButtons then rebuilds the list from mPosts. The back button stays
 * disabled until that first redraw, and closing through it returns RESULT_OK to the opener.
 * Context-menu handling is delegated to the page controller.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.PageController;
import de.renberel.app.vo.FeedbackPost;
import de.renberel.app.vo.ForumThread;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The posts of one forum thread, paged. Its buttons are enabled once a page has loaded.
 */
public class ForumThreadActivity extends Activity implements View.OnClickListener, OnSelectionListener {

	public static final String INTENT_KEY_THREAD = "thread";
	private static final int POSTS_PER_PAGE = 10;

	private final Handler mHandler = new Handler();
	private ForumThread mThread;
	private ProgressViewController mProgressViewController;
	private PageController mPageController;
	private Button mBackButton;
	private boolean mDarkSkin;
	/**
	 * Written on the worker thread in handleResult and read on the main thread in enableButtons.
	 * volatile makes the new list reference visible across threads without locking.
	 */
	private volatile ArrayList<FeedbackPost> mPosts = new ArrayList<FeedbackPost>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		// Setting "dsjc" flips the stored "ds" value: with both true the skin is light.
		mDarkSkin = settings.getBoolean("ds", false) ^ settings.getBoolean("dsjc", false);
		// A stored theme resource id wins over the skin choice. It must be applied before
		// setContentView so the layout is inflated with that theme.
		setTheme(settings.getInt("theme_resid", mDarkSkin ? R.style.AppCenterDarkTheme : R.style.AppCenterDefaultTheme));
		setContentView(R.layout.forum_thread);
		mThread = (ForumThread) getIntent().getSerializableExtra(INTENT_KEY_THREAD);
		((TextView) findViewById(R.id.threadTitle)).setText(mThread.title);
		findViewById(R.id.threadClosed).setVisibility(mThread.closed ? View.VISIBLE : View.GONE);
		mBackButton = (Button) findViewById(R.id.threadBack);
		mBackButton.setOnClickListener(this);
		// Stays disabled until enableButtons has run after the first loaded page.
		mBackButton.setEnabled(false);
		mProgressViewController = new ProgressViewController(this, mHandler,
				R.id.threadPostsEmptyWaitIcon, R.id.threadPostsEmptyText, -1);
		mPageController = new PageController(this, this, POSTS_PER_PAGE, true, false);
		// The first unread post's page, else the first page.
		onSelection(mThread.firstUnreadPost_indexInThread > 0 ? mThread.firstUnreadPost_indexInThread / POSTS_PER_PAGE : 0);
	}

	@Override
	public void onSelection(int page) {
		((RenbeRelApp) getApplication()).trackPageView("/forum/thread/" + mThread.id);
		// Every page selection, the first one in onCreate included, tracks a page view for the
		// thread and starts a new request on the shared pool.
		Controller.THREAD_POOL.execute(new PostsUpdater(page));
	}

	/**
	 * Runs on the main thread after a page has loaded. It clears and rebuilds the whole post list;
	 * when there are no posts it shows the empty view and hides both the bottom navigation and the
	 * paging.
	 */
	public void enableButtons() {
		mBackButton.setEnabled(true);
		final LinearLayout list = (LinearLayout) findViewById(R.id.threadPosts);
		list.removeAllViews();
		findViewById(R.id.threadPostsEmpty).setVisibility(mPosts.isEmpty() ? View.VISIBLE : View.GONE);
		findViewById(R.id.threadPostsBottomNav).setVisibility(mPosts.isEmpty() ? View.GONE : View.VISIBLE);
		if (mPosts.isEmpty()) {
			mPageController.hide();
			return;
		}
		mPageController.show();
		// Dates and times follow the device's locale and its 12/24-hour setting.
		final DateFormat df = android.text.format.DateFormat.getDateFormat(this);
		final DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
		final AppWebViewClient client = new AppWebViewClient(this);
		for (int i = 0; i < mPosts.size(); i++) {
			// Dividers go only between posts, so n posts get n-1 dividers.
			if (i > 0)
				IOUtils.addDivider(list, this, false);
			list.addView(mPosts.get(i).toView(this, client, getResources().getColor(R.color.grey),
					getResources().getColor(mDarkSkin ? R.color.head_text_dark : R.color.head_text_default), df, tf));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mPageController.onCreateContextMenu(menu, v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mPageController.onContextItemSelected(item);
	}

	protected class PostsUpdater extends AbsCommAsync {
		private final int mRequestedPage;

		protected PostsUpdater(int page) {
			super((RenbeRelApp) ForumThreadActivity.this.getApplication(), mHandler, mProgressViewController, null);
			mRequestedPage = page;
		}

		@Override
		protected String createQueryForURL(String language) {
			// fr is the index of the first post and mr the maximum count: page 2 asks for
			// fr=20&mr=10.
			return "forum-thread?id=" + mThread.id + "&fr=" + mRequestedPage * POSTS_PER_PAGE + "&mr=" + POSTS_PER_PAGE;
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {
			mPosts = FeedbackPost.getPostsFromJSONObject(json);
			// tc is the total post count of the thread, which the page controller uses together
			// with the page size, for example 25 posts at 10 per page.
			mPageController.update(mRequestedPage, json.getInt("tc"), POSTS_PER_PAGE);
			// Hands the activity to a MainThreadTaskRunner posted on the main thread's handler,
			// since views may only be touched there.
			mHandler.post(new MainThreadTaskRunner(ForumThreadActivity.this));
		}
	}
}
