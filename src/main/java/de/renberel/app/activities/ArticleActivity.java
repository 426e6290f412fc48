/*
 * Base screen for one article (a blog entry or a test report) with its comment list,
 * previous/next, share, add-comment and back buttons, and a "last updated" line. A subclass sets
 * its layout and then calls finishInitialization, which binds the buttons, reads the article id
 * from the intent and draws the first view. Refreshes run on Controller.THREAD_POOL through the
 * Runnable from createUpdateThread. mUpdating makes the reload menu item and the first-focus check
 * skip starting a second refresh while one is flagged. Comments come from the subclass cursor and
 * are rebuilt as plain views on each redraw.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.Updateable;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ArticleActivity extends Activity implements Updateable, View.OnClickListener {

	/**
	 * Intent extra that carries the article id read in finishInitialization.
	 */
	public static final String INTENT_ID_KEY = "id";
	protected int mArticleId;
	/**
	 * -1 means there is no neighbouring article; changeArticle ignores any negative id.
	 */
	protected int mNextArticleId = -1;
	protected int mPreviousArticleId = -1;
	
	protected static final String DEFAULT_CSS =
		"a{color:#0a328c}";
	protected static final String DARK_CSS =
		"a{color:#0174DF} body{color:#f2f2f2;background:#000}";
	protected static final int MENU_ADD_COMMENT = 90;
	protected static final int MENU_RELOAD = 100;
	protected static final int MENU_PREFERENCES = 110;
	/**
	 * Compared against the age of mLastUpdateLocalAndServer[0] on first window focus.
	 */
	protected static final long UPDATE_INTERVAL = 600000; // 10 minutes
	/**
	 * One shared LayoutParams instance is reused for every generated comment view.
	 */
	protected static final ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	protected static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	protected boolean firstViewedArticleInActivity = true;
	protected boolean newArticleFoundInDb = false;
	/**
	 * Index 0 holds the local time of the last update in milliseconds; displayLastUpdate and
	 * onWindowFocusChanged read it, so the array must be assigned before finishInitialization
	 * reaches displayLastUpdate.
	 */
	protected long[] mLastUpdateLocalAndServer;
	protected DbAdapter mDbAdapter;
	protected ProgressViewController mProgressViewController;
	protected final Handler mHandler = new Handler();
	/**
	 * Only ever set to true in this class, through compareAndSet, so a second reload is skipped
	 * while the flag stays set.
	 */
	protected final AtomicBoolean mUpdating = new AtomicBoolean();

	private boolean mFirstFocused = true;
	private Button mBackButton;
	protected Button mPreviousArticleButton;
	protected Button mNextArticleButton;
	protected Button mPreviousArticleButton2;
	protected Button mNextArticleButton2;
	protected Button mShareButton;
	private Button mAddCommentButton;
	private TextView mLastUpdateTextView;

	/**
	 * Must run after setContentView, because every findViewById here expects the article layout;
	 * the intent must carry INTENT_ID_KEY or getExtras() yields nothing to read.
	 */
	protected void finishInitialization() {
		mBackButton = (Button) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(this);

		mShareButton = (Button) findViewById(R.id.shareButton);
		mShareButton.setOnClickListener(this);

		mAddCommentButton = (Button) findViewById(R.id.addCommentButton);
		mAddCommentButton.setOnClickListener(this);

		// The second previous/next pair is optional in the layout, so each button is null-checked
		// before a listener is set.
		mPreviousArticleButton = (Button) findViewById(R.id.previousArticleButton);
		mPreviousArticleButton2 = (Button) findViewById(R.id.previousArticleButton2);
		if (mPreviousArticleButton != null)
			mPreviousArticleButton.setOnClickListener(this);
		if (mPreviousArticleButton2 != null)
			mPreviousArticleButton2.setOnClickListener(this);

		mNextArticleButton = (Button) findViewById(R.id.nextArticleButton);
		mNextArticleButton2 = (Button) findViewById(R.id.nextArticleButton2);
		if (mNextArticleButton != null)
			mNextArticleButton.setOnClickListener(this);
		if (mNextArticleButton2 != null)
			mNextArticleButton2.setOnClickListener(this);

		mLastUpdateTextView = (TextView) findViewById(R.id.lastUpdate);

		mProgressViewController = new ProgressViewController(this, mHandler,
				R.id.emptyWaitIcon, R.id.emptyText, R.id.refreshWaitIcon);

		mDbAdapter = ((RenbeRelApp) getApplication()).getDbAdapter();

		// mArticleId has to be set before trackPageView and updateView, which work on the current
		// article.
		mArticleId = getIntent().getExtras().getInt(INTENT_ID_KEY);

		trackPageView();

		updateView();
		displayLastUpdate();
	}

	protected abstract Cursor getCommentsCursor();

	protected abstract void trackPageView();

	protected abstract Intent createShareIntent();

	protected abstract Runnable createUpdateThread();

	/**
	 * Rebuilds the comment list from scratch and returns how many comments were added; a null
	 * cursor leaves the container empty and returns 0.
	 */
	protected int displayCommentsInView(final boolean darkSkin) {
		// Fetch comments
		Cursor cur = getCommentsCursor();
		int count = 0;
		final LinearLayout commentsContainer = (LinearLayout) findViewById(R.id.commentsContainer);
		commentsContainer.removeAllViews();

		if (cur != null) {
			// Dates
			final DateFormat df = android.text.format.DateFormat
					.getDateFormat(this);
			final DateFormat tf = android.text.format.DateFormat
					.getTimeFormat(this);

			// Colors
			int dark_grey = 0;
			// In the dark skin the name/date line and the comment text both use main_text_dark.
			if (darkSkin)
				dark_grey = getResources().getColor(R.color.main_text_dark);
			else
				dark_grey = getResources()
						.getColor(R.color.darker_grey_default);
			int textColor = 0;
			if (darkSkin)
				textColor = getResources().getColor(R.color.main_text_dark);
			else
				textColor = getResources().getColor(R.color.main_text_default);

			// Paddings
			final float scale = getResources().getDisplayMetrics().density;
			// Converts dp to pixels, e.g. density 1.5 gives padding4 = 6 and padding12 = 18.
			int padding4 = (int) (4 * scale);
			int padding12 = (int) (12 * scale);

			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				// Cursor column 1 is the comment text, 2 the author's public name, 3 the creation
				// time in epoch milliseconds.
				String comment = cur.getString(1);
				String createdBy_publicName = cur.getString(2);
				Date date = new Date(cur.getLong(3));

				// Name and Date
				TextView nameDateView = new TextView(this);
				nameDateView.setLayoutParams(WRAP_CONTENT);
				nameDateView.setTextColor(dark_grey);
				nameDateView.setText(createdBy_publicName + ", " + df.format(date) + " "
						+ tf.format(date));
				nameDateView.setPadding(0, padding12, 0, 0);
				commentsContainer.addView(nameDateView);

				// Comment
				TextView commentView = new TextView(this);
				commentView.setLayoutParams(WRAP_CONTENT);
				commentView.setTextColor(textColor);
				commentView.setText(comment);
				commentView.setPadding(0, padding4, 0, padding12);
				commentsContainer.addView(commentView);
				// Advancing here is safe because the divider below does not read the cursor.
				cur.moveToNext();

				// Divider
				ImageView divider = new ImageView(this);
				divider.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
				divider.setScaleType(ImageView.ScaleType.FIT_XY);
				divider.setImageResource(darkSkin ? R.drawable.divider_light_dark
						: R.drawable.divider_light);
				commentsContainer.addView(divider);

				count++;
			}
			// The cursor is closed here after all rows are read.
			cur.close();
		}
		return count;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		menu.add(Menu.NONE, MENU_ADD_COMMENT, Menu.NONE,
				R.string.menu_add_comment).setIcon(
				R.drawable.ic_menu_start_conversation);
		menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE, R.string.menu_reload)
				.setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE,
				R.string.menu_preferences).setIcon(
				android.R.drawable.ic_menu_preferences);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_ADD_COMMENT:
			// Reuses the button path so the menu and the button open the same screen.
			onClick(mAddCommentButton);
			break;
		case MENU_PREFERENCES:
			RenbeRelApp renbeRelApp = (RenbeRelApp) getApplication();
			renbeRelApp.mPreferences.showPreferencesDialog(this);
			break;
		case MENU_RELOAD:
			// Starts a reload only when no update is flagged as running.
			if (mUpdating.compareAndSet(false, true)) {
				trackPageView();
				Controller.THREAD_POOL.execute(createUpdateThread());
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mAddCommentButton) {
			// The back label and which id slot receives mArticleId depend on the concrete class;
			// any other subclass passes 0 for both ids.
			String backButtonText = getResources().getString(
					getClass() == TestReportActivity.class ? R.string.tr_backTo
							: R.string.be_backTo);
			Intent intent = AddArticleCommentActivity.createIntent(this,
					getClass() == TestReportActivity.class ? mArticleId : 0,
					getClass() == BlogEntryActivity.class ? mArticleId : 0,
					null, backButtonText);
			// Request code 0; onActivityResult redraws the comments when the result is RESULT_OK.
			startActivityForResult(intent, 0);
		} else if (v == mShareButton) {
			Intent shareIntent = Intent.createChooser(createShareIntent(),
					getResources().getString(R.string.button_share));
			startActivity(shareIntent);
		} else if (v == mNextArticleButton || v == mNextArticleButton2) {
			changeArticle(mNextArticleId);
		} else if (v == mPreviousArticleButton || v == mPreviousArticleButton2) {
			changeArticle(mPreviousArticleId);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// On the first focus, check whether the view needs an update
		if (mFirstFocused && hasFocus) {
			// Example: last update at T and first focus at T + 700000 ms gives 700000 > 600000, so
			// a refresh starts; a zero timestamp also passes.
			if ((System.currentTimeMillis() - mLastUpdateLocalAndServer[0]) > UPDATE_INTERVAL) {
				if (mUpdating.compareAndSet(false, true)) {
					Controller.THREAD_POOL.execute(createUpdateThread());
				}
			}
			mFirstFocused = false;
		}
	}

	/**
	 * Switches the shown article in place; a negative id, as in the -1 default, does nothing.
	 */
	protected void changeArticle(int articleId) {
		if (articleId >= 0) {
			mArticleId = articleId;
			firstViewedArticleInActivity = false;
			trackPageView();
			updateView();

			// Does not check or set mUpdating, so this refresh can run alongside another.
			if (!newArticleFoundInDb)
				Controller.THREAD_POOL.execute(createUpdateThread());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		SharedPreferences settings = getApplication().getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		boolean darkSkin = settings
				.getBoolean("ds", false);
		// When "dsjc" is set the effective skin is the opposite of the stored "ds" value.
		boolean darkSkinJustChanged = settings.getBoolean(
				"dsjc", false);
		if (darkSkinJustChanged)
			darkSkin = !darkSkin;

		trackPageView();

		if (resultCode == RESULT_OK) {
			displayCommentsInView(darkSkin);
		}
	}

	@Override
	public void displayLastUpdate() {
		StringBuilder updatedOn = new StringBuilder();
		updatedOn.append(getResources().getString(R.string.updated_on));

		// A timestamp of zero or less shows only the "updated on" label.
		if (mLastUpdateLocalAndServer[0] > 0) {
			Date date = new Date(mLastUpdateLocalAndServer[0]);
			DateFormat df = android.text.format.DateFormat.getDateFormat(this);
			DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
			updatedOn.append(" ").append(df.format(date)).append(" ")
					.append(tf.format(date));
		}
		mLastUpdateTextView.setText(updatedOn.toString());
	}

}
