/*
 * Shows an app's feedback posts one page at a time and opens FeedbackPostActivity for writing a
 * new post. onSelection records the page, clears the list and queues a FeedbackPostUpdater; the
 * updater parses the JSON, swaps mPosts and updates the PageController under updateLock, then
 * posts an update task, and updateView rebuilds the list under the same lock. The first load
 * starts on the first window focus, not in onCreate. The options and context menus hand paging to
 * the PageController, and a successful return from the post screen reloads the current page.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.OnSelectionListener;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.PageController;
import de.renberel.app.vo.FeedbackPost;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class FeedbackThreadActivity extends Activity implements Updateable,
		Repeatable, View.OnClickListener, OnSelectionListener {

	public static final String INTENT_KEY_APP_NAME = "appName";
	public static final String INTENT_KEY_APP_ID = "appId";
	/**
	 * The page size is used for the query offset and limit and for PageController.update, so
	 * changing it keeps paging consistent.
	 */
	private static final int REQUESTED_POSTS_PER_PAGE = 10;

	private static final int MENU_BACK = 210;
	private static final int MENU_FORWARD = 220;

	protected PageController mPageController;
	protected ProgressViewController mProgressViewController;
	/**
	 * Guards mPosts and the PageController state between the background handleResult and
	 * updateView.
	 */
	protected Object updateLock = new Object();

	protected String mAppId;
	private String mAppName;

	private Button mButtonBack;
	private Button mButtonWritePost;

	protected ArrayList<FeedbackPost> mPosts;
	private int mRequestedPage;
	boolean mClosed;
	/**
	 * Makes the first-focus load happen only once; later focus changes do not reload.
	 */
	private boolean mFirstFocused = true;

	protected final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		SharedPreferences settings = getApplication().getSharedPreferences(
				"Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean(
				"dsjc", false);
		if (skinJustChanged)
			darkSkin = !darkSkin;

		if (darkSkin)
			setTheme(settings.getInt("theme_resid",
					R.style.AppCenterDarkTheme));
		else
			setTheme(settings.getInt("theme_resid",
					R.style.AppCenterDefaultTheme));

		setContentView(R.layout.app_feedback_thread);

		mAppId = getIntent().getExtras().getString(INTENT_KEY_APP_ID);
		mAppName = getIntent().getExtras().getString(INTENT_KEY_APP_NAME);

		// Load "Back" button
		mButtonBack = (Button) findViewById(R.id.backButton);
		mButtonBack.setText("\u00AB " + mAppName);
		mButtonBack.setOnClickListener(this);

		// Write Post
		mButtonWritePost = (Button) findViewById(R.id.app_writeFeedbackButton);
		mButtonWritePost.setOnClickListener(this);

		mPageController = new PageController(this, this,
				REQUESTED_POSTS_PER_PAGE, true, false);

		// Prepare progress view
		mProgressViewController = new ProgressViewController(this, mHandler,
				R.id.appCommentsEmptyWaitIcon, R.id.appCommentsEmptyText, -1);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first load waits for the first window focus; after that only selections, retries or
		// results reload.
		if (hasFocus && mFirstFocused) {
			onSelection(0);
			mFirstFocused = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_BACK, 0, R.string.menu_back).setIcon(
				R.drawable.ic_menu_back);
		menu.add(0, MENU_FORWARD, 0, R.string.menu_forward).setIcon(
				R.drawable.ic_menu_forward);
		return true;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!super.onPrepareOptionsMenu(menu))
			return false;
		// The menu items are enabled from the PageController's arrow flags each time the menu is
		// shown.
		menu.findItem(MENU_BACK).setEnabled(mPageController.mLeftArrowVisible);
		menu.findItem(MENU_FORWARD).setEnabled(
				mPageController.mRightArrowVisible);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_BACK:
			mPageController.goBack();
			return true;

		case MENU_FORWARD:
			mPageController.goForward();
			return true;

		default:
			return false;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mPageController.onCreateContextMenu(menu, v);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return mPageController.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result, e.g. after a new post was saved, reloads the page last requested;
		// otherwise a page view is tracked.
		if (resultCode == RESULT_OK)
			onSelection(mRequestedPage);
		else {
			RenbeRelApp app = (RenbeRelApp) getApplication();
			app.trackPageView("/apps/feedback/" + mAppId);
		}

	}

	@Override
	public void updateView() {
		// Holds the same lock as handleResult, so the list is never built while mPosts and the
		// page state are being swapped.
		synchronized (updateLock) {
			updateViewInSync();
		}
	}

	private void updateViewInSync() {

		// Restore user preferences
		SharedPreferences settings = getApplication().getSharedPreferences(
				"Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean(
				"dsjc", false);
		// The same skin toggle as in onCreate, used here only to pick the header text color.
		if (skinJustChanged)
			darkSkin = !darkSkin;

		// Get containers
		LinearLayout appCommentsList = (LinearLayout) findViewById(R.id.appCommentsList);
		View appCommentsEmpty = findViewById(R.id.appCommentsEmpty);
		View appCommentsBottomNav = findViewById(R.id.appCommentsBottomNav);

		// Clear old entries
		appCommentsList.removeAllViews();

		// mPosts is only read here; in this code it is first assigned in handleResult, before the
		// update task is posted.
		if (mPosts.isEmpty()) {
			// Hide page controller
			mPageController.hide();
			// Show empty text
			appCommentsEmpty.setVisibility(View.VISIBLE);
			appCommentsBottomNav.setVisibility(View.GONE);
		} else {

			// Show page controller
			mPageController.show();

			// Hide empty text
			appCommentsEmpty.setVisibility(View.GONE);
			appCommentsBottomNav.setVisibility(View.VISIBLE);

			// Fill App Comments
			AppWebViewClient webViewClient = new AppWebViewClient(this);

			// Add all posts to the list
			int grey = getResources().getColor(R.color.grey);
			int head_text_color = darkSkin ? getResources().getColor(
					R.color.head_text_dark) : getResources().getColor(
					R.color.head_text_default);
			DateFormat df = android.text.format.DateFormat
					.getDateFormat(FeedbackThreadActivity.this);
			DateFormat tf = android.text.format.DateFormat
					.getTimeFormat(FeedbackThreadActivity.this);

			int commentsCount = mPosts.size();
			// Dividers go only between posts, so 3 posts get 2 dividers.
			for (int i = 0; i < commentsCount; i++) {
				FeedbackPost post = mPosts.get(i);
				View postView = post.toView(this, webViewClient, grey,
						head_text_color, df, tf);
				appCommentsList.addView(postView);
				if (i < commentsCount - 1)
					IOUtils.addDivider(appCommentsList, this, false);
			}
		}

	}

	@Override
	public void displayLastUpdate() {
	}

	@Override
	public void repeatRequest() {
		// A retry reloads the page stored by the last onSelection.
		onSelection(mRequestedPage);
	}

	@Override
	public void onSelection(int pageIndex) {

		// Remember requested page for repetition
		mRequestedPage = pageIndex;

		// Clear the list, show empty text and hide bottom navigation
		LinearLayout appCommentsList = (LinearLayout) findViewById(R.id.appCommentsList);
		// The old page is cleared at once so it is not shown while the new one loads.
		appCommentsList.removeAllViews();
		findViewById(R.id.appCommentsEmpty).setVisibility(View.VISIBLE);
		findViewById(R.id.appCommentsBottomNav).setVisibility(View.GONE);

		Controller.THREAD_POOL.execute(new FeedbackPostUpdater(pageIndex));

	}

	@Override
	public void onClick(View v) {

		if (v == mButtonBack)
			finish();
		else if (v == mButtonWritePost) {
			// Post id 0 and no content mean not edit mode, so the post screen opens with the title
			// "RE: " plus the app name.
			Intent intent = FeedbackPostActivity.createIntent(this, mAppId, 0,
					mAppName, null, null, null);
			startActivityForResult(intent, 0);
		}

	}

	protected class FeedbackPostUpdater extends AbsCommAsync {

		private final int mUpdaterRequestedPage;

		protected FeedbackPostUpdater(int requestedPage) {
			super((RenbeRelApp) FeedbackThreadActivity.this.getApplication(),
					FeedbackThreadActivity.this.mHandler,
					FeedbackThreadActivity.this.mProgressViewController, null);
			mUpdaterRequestedPage = requestedPage;
		}

		@Override
		protected String createQueryForURL(String lang) {
			// The offset is page times page size: page 2 gives fr=20 and mr=10. Only spaces in the
			// app id are encoded, as %20.
			int firstResult = mUpdaterRequestedPage
					* REQUESTED_POSTS_PER_PAGE, maxResults = REQUESTED_POSTS_PER_PAGE;
			return "app-gfps?pname=" + mAppId.replace(" ", "%20") + "&fr="
					+ firstResult + "&mr=" + maxResults;
		}

		@Override
		protected void handleResult(JSONObject result) throws Exception {

			// getBoolean and getInt throw if "ic" or "tc" is missing, so no list or page update
			// happens then.
			mClosed = result.getBoolean("ic");

			ArrayList<FeedbackPost> posts = FeedbackPost
					.getPostsFromJSONObject(result);

			// mPosts and the page controller are updated together under the lock that updateView
			// holds.
			synchronized (updateLock) {
				mPosts = posts;
				mPageController.update(mUpdaterRequestedPage,
						result.getInt("tc"), REQUESTED_POSTS_PER_PAGE);
			}

			// The view rebuild is posted through mHandler instead of being run on this request's
			// thread.
			FeedbackThreadActivity.this.mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW,
					FeedbackThreadActivity.this));

		}

	}

}
