/*
 * Shows the stored blog teasers for the current language in a list and refreshes them from the
 * server in the background. tabSelected builds the cursor adapter the first time, or again after a
 * language change clears it. It then starts a BlogTeaserUpdater on the shared thread pool when the
 * local update time is older than ten minutes. The updater requests teasers newer than the last
 * server timestamp, writes them to the database, removes old entries and saves both update times.
 * Finally it posts an UPDATE_VIEW_AND_DATE task so the cursor is requeried and the date label is
 * redrawn.
 */
package de.renberel.app.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.BlogEntryActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.views.CalendarView;
import de.renberel.appcenter.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogController extends Controller implements AdapterView.OnItemClickListener {

	/**
	 * 10 × 60 × 1000 = 600000 ms; the long literals keep the arithmetic in long.
	 */
	private static final long UPDATE_INTERVAL = 10l * 60l * 1000l; // in millis (ten minutes)
	
	private final ListView mListView;
	protected final ProgressViewController mProgressViewController;
    
	public BlogController(MainActivity mainActivity, DbAdapter dbAdapter) {
		mMainActivity = mainActivity;

		// get views
		mListView = (ListView) mMainActivity.findViewById(R.id.listViewBlog);
		// The empty view holds the center wait icon and text that the progress controller below
		// drives while no rows exist.
		mListView.setEmptyView(mMainActivity.findViewById(R.id.listViewBlogEmpty));
		mListView.setOnItemClickListener(this);
		
		mLastUpdateTextView = (TextView) mMainActivity.findViewById(R.id.blogLastUpdate);
		
        // progress view controller
		mProgressViewController = new ProgressViewController(
            	mMainActivity,
            	mHandler, 
            	R.id.listViewBlogEmptyWaitIcon, 
            	R.id.listViewBlogEmptyText, 
            	R.id.blogRefreshWaitIcon);

        mDbAdapter = dbAdapter;
        
        // This must come after mDbAdapter and mLastUpdateTextView are set, because
        // displayLastUpdate reads the text view and getLastUpdateLocalAndServer queries the
        // adapter.
        displayLastUpdate();
		
		// register listeners
		mMainActivity.mApp.mStorageSettings.addOnSaveListener(this);
        registerListeners();
	}
	
	/**
	 * Binds one teaser row, reading cursor columns by position: 1 title, 2 teaser, 3 creator, 4
	 * creation time in millis.
	 */
	private class BlogCursorAdapter extends ResourceCursorAdapter {

		public BlogCursorAdapter(Context context, int layout, Cursor cursor) {
			super(context, layout, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// get skin
			final SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			boolean darkSkin = settings.getBoolean("ds", false);
			final boolean skinJustChanged = settings.getBoolean("dsjc", false);
			// When the dsjc flag is set, the stored ds value is inverted before it picks the
			// teaser color.
			if (skinJustChanged)
				darkSkin = !darkSkin;
			
			// calendar view
			final CalendarView calendarView = (CalendarView) view.findViewById(R.id.blogRowIcon);
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cursor.getLong(4)); 
			calendarView.setCalendar(calendar);
			
			final TextView titleView = (TextView) view.findViewById(R.id.blogRowTitle);
			titleView.setText(cursor.getString(1)); // title

			final TextView teaserView = (TextView) view.findViewById(R.id.blogRowTeaser);
			teaserView.setTextColor(darkSkin ? context.getResources().getColor(R.color.dark_grey_dark) : context.getResources().getColor(R.color.dark_grey_default));
			teaserView.setText(cursor.getString(2)); // teaser

			final TextView creatorDateView = (TextView) view.findViewById(R.id.blogRowCreatorDate);
			// The same Calendar that drives the calendar icon also supplies the date, formatted
			// with the device's date format.
			creatorDateView.setText(cursor.getString(3) + ", " + DateFormat.getDateFormat(mMainActivity).format(calendar.getTime())); // creator, date
		}
		
	}

	@Override
	public void tabSelected(boolean tabChanged) {
		// track
        mMainActivity.mApp.trackMainActivityPageView("/blog/list");

        // get language
        final String language = ((RenbeRelApp)mMainActivity.getApplication()).mPreferences.mLanguage;
        Log.d("BlogController", "tabSelected; language = " + language);
        
		// get data (if not yet present)
		if (mListView.getAdapter() == null) {
			// The old cursor is unmanaged and closed before it is replaced; otherwise it would
			// stay open and the activity would keep managing it.
			if (mCursor != null) {
				mMainActivity.stopManagingCursor(mCursor);
				mCursor.close();
			}

			mCursor = mDbAdapter.fetchAllBlogEntryTeasers(language);
			mMainActivity.startManagingCursor(mCursor);
			final BlogCursorAdapter cursorAdapter = new BlogCursorAdapter(mMainActivity, R.layout.list_view_blog_row, mCursor);
			// set adapter
			mListView.setAdapter(cursorAdapter);
		}
		
		// update if necessary
		final long[] lastUpdateLocalAndServer = mDbAdapter.getBlogEntryLastUpdate(language);
		// The interval test comes first, so the flag is only claimed when an update will really
		// start. Example: a local update 11 minutes ago gives 660000 > 600000, and the updater
		// runs unless another one already holds mUpdating.
		if ((System.currentTimeMillis() - lastUpdateLocalAndServer[0] > UPDATE_INTERVAL) && mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new BlogTeaserUpdater());
		}
	}
	
	@Override
	protected long[] getLastUpdateLocalAndServer() {
		// get language
        final String language = ((RenbeRelApp)mMainActivity.getApplication()).mPreferences.mLanguage;
		
		// Index 0 is the local time used for the interval check and the label; index 1 is the
		// server time used as the since value of the next query.
		return mDbAdapter.getBlogEntryLastUpdate(language);
	}

	@Override
	public void updateView() {
		// mCursor is still null until the first tabSelected, so there is nothing to requery before
		// then.
		if (mCursor != null)
			mCursor.requery();
	}
	
	@Override
	public void reloadContent() {
		// track
        mMainActivity.mApp.trackMainActivityPageView("/blog/list");
        
        // update
		if (mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new BlogTeaserUpdater());
			// displayLastUpdate() is called by MainThreadTaskRunner with MainThreadTaskRunner.UPDATE_VIEW_AND_DATE
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// start blog-entry activity
		final Intent intent = new Intent(mMainActivity, BlogEntryActivity.class);
		// id is the adapter's row id for the clicked teaser, cast to int for the intent extra.
		intent.putExtra(BlogEntryActivity.INTENT_ID_KEY, (int)id);
		mMainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_BLOG_ENTRY);
	}
	
	@Override
	public void onLanguageChange(String language) {
		// set adapter to null and reload data from db
		mListView.setAdapter(null);
		super.onLanguageChange(language);
	}
	

	// -----------------------------------------------------------------------------
	
    protected class BlogTeaserUpdater extends AbsCommAsync {
    	
        public BlogTeaserUpdater() {
        	// The updater shares the controller's handler, progress controller and mUpdating flag.
        	super((RenbeRelApp)BlogController.this.mMainActivity.getApplication(), BlogController.this.mHandler, BlogController.this.mProgressViewController, BlogController.this.mUpdating);
        }
        
    	@Override
		protected String createQueryForURL(String language) {
        	final StringBuilder queryBuilder = new StringBuilder();
        	// Example: a server time of 1500 and 20 entries gives
        	// "blog-teasers?since=1500&max=20".
        	queryBuilder.append("blog-teasers?since=")
        		.append(mDbAdapter.getBlogEntryLastUpdate(language)[1]) // get server time of last update
        		.append("&max=")
        		.append(mMainActivity.mApp.mStorageSettings.mBlogEntriesNum);
        	return queryBuilder.toString();
		}
        
		@Override
		protected void handleResult(JSONObject json) throws Exception {
			// Missing "teasers" or "timestamp" keys make these getters throw, and handleResult
			// passes the exception on before anything is written.
			final JSONArray teasers = json.getJSONArray("teasers");
			final long timestamp = json.getLong("timestamp");
			final int teaserCount = teasers.length();
	    	for (int i = 0; i < teaserCount; i++) {
	    		final JSONObject jsonTeaser = teasers.getJSONObject(i);
	    		final int id = jsonTeaser.getInt("id");
	    		final String title = jsonTeaser.getString("title");
	    		final String teaserShort = jsonTeaser.getString("ts");
	    		final int createdBy_id = jsonTeaser.getInt("cb_id");
	    		final String createdBy_publicName = jsonTeaser.getString("cb_pn");
	    		final long creationDate = jsonTeaser.getLong("cd");
	    		// The translator fields are optional in each teaser; when absent, 0 and null are
	    		// stored.
	    		final int translatedBy_id = jsonTeaser.has("tb_id") ? jsonTeaser.getInt("tb_id") : 0;
	    		final String translatedBy_publicName = jsonTeaser.has("tb_pn") ? jsonTeaser.getString("tb_pn") : null;
	    		mDbAdapter.addUpdateBlogEntry(id, mLanguage, title, teaserShort, createdBy_id, createdBy_publicName, creationDate, translatedBy_id, translatedBy_publicName);
	    	}
	    	// delete (very) old entries
	    	mDbAdapter.deleteOldBlogEntries();
	    	// update last update
	    	mDbAdapter.setBlogEntriesLastUpdate(mLanguage, System.currentTimeMillis(), timestamp);
	    	// update view and date
	    	BlogController.this.mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW_AND_DATE, BlogController.this));
		}
    }
    
}
