/*
 * Drives the tests tab of the main activity: a list of test-report teasers for the current
 * language, read from the local database, refreshed from the server and given icons in the
 * background. tabSelected builds the cursor and adapter when none is set. It then starts a
 * TestsTeaserUpdater when the last local update is older than the interval, and otherwise only
 * queues missing icons. The updater stores the fetched teasers, records the new update times,
 * posts a view refresh and queues icons. Each loaded icon is stored by imageLoaded, which posts
 * another refresh through the handler. The mUpdating flag lets only one refresh start at a time.
 */
package de.renberel.app.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.activities.TestReportActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.Communicator;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.views.RatingView;
import de.renberel.appcenter.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestsController extends Controller implements AdapterView.OnItemClickListener, OnImageLoadedListener {

	protected static final String TAG = TestsController.class.getSimpleName();

	private final ListView mListView;
	/**
	 * Built with mHandler and three view ids (empty-list wait icon, empty-list text, refresh wait
	 * icon), and handed to every TestsTeaserUpdater.
	 */
	protected final ProgressViewController mProgressViewController;
	/**
	 * Runs loads on THREAD_POOL and is given this controller as its OnImageLoadedListener, so
	 * results arrive in imageLoaded.
	 */
	protected final ImageLoaderQueue mImageLoaderQueue;
	
	private static final long UPDATE_INTERVAL = 600*1000L; // 10 minutes

	/**
	 * Looks up views in the activity's layout, so the activity must already have its content view
	 * set. It also registers this controller for item clicks and storage-settings saves, and shows
	 * the stored last-update date.
	 */
	public TestsController(MainActivity mainActivity, DbAdapter dbAdapter) {
		mMainActivity = mainActivity;
		mListView = (ListView) mMainActivity.findViewById(R.id.listViewTests);
		mListView.setEmptyView(mMainActivity.findViewById(R.id.listViewTestsEmpty));
		mListView.setOnItemClickListener(this);
		mLastUpdateTextView = (TextView) mMainActivity.findViewById(R.id.testsLastUpdate);
		mProgressViewController = new ProgressViewController(mMainActivity, mHandler,
				R.id.listViewTestsEmptyWaitIcon, R.id.listViewTestsEmptyText, R.id.testsRefreshWaitIcon);
		mImageLoaderQueue = new ImageLoaderQueue(THREAD_POOL, this);
		mDbAdapter = dbAdapter;
		displayLastUpdate();
		mMainActivity.mApp.mStorageSettings.addOnSaveListener(this);
		registerListeners();
	}

	@Override
	public void tabSelected(boolean tabChanged) {
		mMainActivity.mApp.trackMainActivityPageView("/tests/list");
		final String language = ((RenbeRelApp) mMainActivity.getApplication())
				.mPreferences.mLanguage;
		// The adapter is null on first display and after onLanguageChange, so the cursor is
		// rebuilt for the current language and the previous one released and closed first.
		if (mListView.getAdapter() == null) {
			if (mCursor != null) {
				mMainActivity.stopManagingCursor(mCursor);
				mCursor.close();
			}
			mCursor = mDbAdapter.fetchAllTestReportTeasers(language);
			mMainActivity.startManagingCursor(mCursor);
			final TestsCursorAdapter cursorAdapter = new TestsCursorAdapter(mMainActivity,
					R.layout.list_view_tests_row, mCursor);
			mListView.setAdapter(cursorAdapter);
		}
		// Element 0 is the local time of the last update, compared with the device clock. With the
		// 600000 ms interval, an update 700000 ms ago starts a fetch, while one 300000 ms ago only
		// queues missing icons.
		long[] lastUpdateLocalAndServer = mDbAdapter.getTestReportLastUpdate(language);
		// compareAndSet lets only one caller in while the flag is set. On the no-fetch path the
		// flag is cleared here at once; on the fetch path it is handed to the updater.
		if (mUpdating.compareAndSet(false, true)) {
			if (System.currentTimeMillis() - lastUpdateLocalAndServer[0] > UPDATE_INTERVAL) {
				THREAD_POOL.execute(new TestsTeaserUpdater());
			} else {
				updateIcons();
				mUpdating.set(false);
			}
		}
	}
	
	/**
	 * Same pair that tabSelected reads for the current language. Element 1 is the server timestamp
	 * that the updater sends as the since parameter.
	 */
	protected long[] getLastUpdateLocalAndServer() {
		String language = ((RenbeRelApp)mMainActivity.getApplication())
				.mPreferences.mLanguage;
		return mDbAdapter.getTestReportLastUpdate(language);
	}
	
	/**
	 * Requery reloads the list's cursor in place, so the adapter shows rows written since it was
	 * opened. Before the first tabSelected there is no cursor and nothing happens.
	 */
	public void updateView() {
		if (mCursor != null) {
			mCursor.requery();
		}
	}
	
	/**
	 * Forces a fetch regardless of the interval, but does nothing while another update holds the
	 * flag.
	 */
	public void reloadContent() {
		mMainActivity.mApp.trackMainActivityPageView("/tests/list");
		if (mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new TestsTeaserUpdater());
		}
	}

	/**
	 * Queues the URL in column 0 of every report that lacks an icon for the current language. It
	 * runs on the caller's thread, which is the updater's thread when called from handleResult.
	 * This cursor is closed here because, unlike mCursor, the activity does not manage it.
	 */
	protected void updateIcons() {
		final String language = ((RenbeRelApp) mMainActivity.getApplication())
				.mPreferences.mLanguage;
		final Cursor cursor = mDbAdapter
				.fetchTestReportsWithoutIcons(language);
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String iconSrc = cursor.getString(0);
				mImageLoaderQueue.add(iconSrc);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Stores the downloaded bytes under their URL, then posts the refresh to mHandler instead of
	 * running it here. A read failure is logged, and then no refresh is posted.
	 */
	public void imageLoaded(String imageURL, InputStream imageData) {
		try {
			final byte[] icon = IOUtils.getBytes(imageData);
			mDbAdapter.updateTestReportIcon(imageURL, icon);
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, TestsController.this));
		} catch (IOException ex) {
			Log.e(TAG, "Error while storing icon", ex);
		}
	}
	
	/**
	 * Server fetch run on THREAD_POOL. Its constructor hands the app, handler, progress view
	 * controller and mUpdating flag to AbsCommAsync.
	 */
	protected class TestsTeaserUpdater extends AbsCommAsync {

		public TestsTeaserUpdater() {
			super((RenbeRelApp)mMainActivity.getApplication(), mHandler, mProgressViewController, mUpdating);
		}

		@Override
		protected String createQueryForURL(String language) {
			// The endpoint name is the same for every language.
			return "tests-teasers";
		}

		@Override
		protected ArrayList<NameValuePair> getPostParams(String language) {
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			// Element 1, the server timestamp saved by the last successful update, is sent as
			// since; max comes from the storage settings.
			final long since = mDbAdapter.getTestReportLastUpdate(language)[1];
			params.add(new BasicNameValuePair("since", String.valueOf(since)));
			params.add(new BasicNameValuePair("max", String.valueOf(mMainActivity.mApp.mStorageSettings.mTestReportsNum)));
			RenbeRelApp renbeRelApp = ((RenbeRelApp)mMainActivity.getApplication());
			Communicator.addClientModelCompatibilityInfo(params,
					renbeRelApp.mDisplayMarketAppsInLists);
			return params;
		}

		/**
		 * A missing key or a wrong type makes a getter throw. The teasers stored so far stay, but
		 * the cleanup, the new update times and the refresh are skipped.
		 */
		@Override
		protected void handleResult(JSONObject json) throws Exception {
			final JSONArray teasers = json.getJSONArray("teasers");
			final long timestamp = json.getLong("timestamp");
			final int teaserCount = teasers.length();
			for (int i = 0; i < teaserCount; i++) {
				final JSONObject jsonTeaser = teasers.getJSONObject(i);
				
				final int id = jsonTeaser.getInt("id");
				final String iconUrl = jsonTeaser.getString("iu");
				final String title = jsonTeaser.getString("title");
				final String teaserShort = jsonTeaser.getString("ts");
				final int avgRating = jsonTeaser.getInt("ar");
				final long creationDate = jsonTeaser.getLong("cd");
				// Inserted or updated by id under mLanguage from the base class.
				mDbAdapter.addUpdateTestReport(id, mLanguage, iconUrl,
						title, teaserShort, avgRating, creationDate);
			}
			// Delete old test reports.
			mDbAdapter.deleteOldTestReports();
			// Records the device clock as the local time, which tabSelected checks against the
			// interval, and the server's timestamp, which is sent as since next time.
			mDbAdapter.setTestReportsLastUpdate(mLanguage, System.currentTimeMillis(), timestamp);
			
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW_AND_DATE, TestsController.this));

			// Icons are queued only after the rows are stored, so newly added teasers are
			// included.
			updateIcons();
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(mMainActivity, TestReportActivity.class);
		// The id is the row id the cursor adapter reports for the clicked row, narrowed to int for
		// the report activity.
		intent.putExtra(TestReportActivity.INTENT_ID_KEY, (int) id);
		mMainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_TEST_REPORT);
	}

	public void onLanguageChange(String language) {
		// Dropping the adapter detaches the list from the old-language cursor. The cursor itself
		// stays open until tabSelected replaces it.
		mListView.setAdapter(null);
		super.onLanguageChange(language);
	}

	/**
	 * Reads columns by position (1 icon bytes, 2 title, 3 teaser text, 4 average rating, 5
	 * creation time in milliseconds), so the teaser query's column order must match.
	 */
	private class TestsCursorAdapter extends ResourceCursorAdapter {
	
		public TestsCursorAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The skin preference is read on every bind, and the stored value is inverted while
			// the just-changed flag is set. For example, ds false with dsjc true gives the dark
			// teaser color.
			SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			boolean darkSkin = settings.getBoolean("ds", false);
			boolean skinJustChanged = settings.getBoolean("dsjc", false);
			if (skinJustChanged) {
				darkSkin = !darkSkin;
			}
			
			final ImageView iconView = (ImageView) view
					.findViewById(R.id.testsRowIcon);
			
			final byte[] icon = cursor.getBlob(1);
			
			if (icon != null) {
				final Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
				
				// Bytes that do not decode show the default icon, as a missing icon does.
				if (bitmap != null) {
					iconView.setImageBitmap(bitmap);
				} else {
					iconView.setImageDrawable(mMainActivity.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
				}
			} else {
				iconView.setImageDrawable(mMainActivity.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
			}
			
			final TextView titleView = (TextView) view.findViewById(R.id.testsRowTitle);
			titleView.setText(cursor.getString(2));
			
			final TextView teaserView = (TextView) view
					.findViewById(R.id.testsRowTeaser);
			if (darkSkin) {
				teaserView.setTextColor(context.getResources().getColor(R.color.dark_grey_dark));
			} else {
				teaserView.setTextColor(context.getResources().getColor(R.color.dark_grey_default));
			}
			teaserView.setText(cursor.getString(3));
			final int avgRating = cursor.getInt(4);
			
			final RatingView ratingView = (RatingView) view.findViewById(R.id.testsRowRating);
			ratingView.setRating(avgRating);
			
			final TextView dateView = (TextView) view.findViewById(R.id.testsRowDate);
			final Date date = new Date(cursor.getLong(5));
			// Uses the device's date format setting for the activity.
			dateView.setText(DateFormat.getDateFormat(mMainActivity).format(date));
		}
	}
	
}
