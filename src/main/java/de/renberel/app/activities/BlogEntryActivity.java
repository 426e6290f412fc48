/*
 * Shows a blog article from the local database and keeps it in step with the server. onCreate
 * applies the saved theme, sets the layout and calls finishInitialization. The overridden hooks
 * supply the comments cursor, the update task, the page-view path and the share intent. updateView
 * reads the article row through DbAdapter, fills the date icon, title, author line, translator,
 * the teaser and content WebViews, the comments and the prev/next buttons. It then records the
 * row's local and server update times. BlogEntryUpdater requests the article, and
 * readBlogEntryFromServerResponse writes the article, comment changes and timestamps into the
 * database. A MainThreadTaskRunner posted to the Handler then refreshes the screen.
 */
package de.renberel.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;
import de.renberel.app.views.CalendarView;
import de.renberel.appcenter.R;

import java.net.HttpURLConnection;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a blog article
 */
public class BlogEntryActivity extends ArticleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getApplication().getSharedPreferences("Preferences",MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds",false);
		boolean skinJustChanged = settings.getBoolean("dsjc",false);

		// When "dsjc" is set, the stored "ds" choice is inverted. A stored "theme_resid" overrides
		// either default style.
		if(skinJustChanged)
			darkSkin = !darkSkin;
		if(darkSkin)
			setTheme(settings.getInt("theme_resid",R.style.AppCenterDarkTheme));
		else
			setTheme(settings.getInt("theme_resid",R.style.AppCenterDefaultTheme));

		setContentView(R.layout.blog_entry);

		finishInitialization();
	}

	@Override
	protected Cursor getCommentsCursor() {
		return mDbAdapter.fetchBlogEntryComments(mArticleId);
	}

	@Override
	protected Runnable createUpdateThread() {
		return new BlogEntryUpdater();
	}

	@Override
	protected void trackPageView() {
		((RenbeRelApp) getApplication()).trackPageView(
				"/blog/view/" + mArticleId);
	}

	@Override
	public void updateView() {
		// The skin flag is recomputed here because displayCommentsInView needs it to pick its
		// styling.
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences",MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds",false);
		boolean skinJustChanged = settings.getBoolean("dsjc",false);

		if(skinJustChanged)
			darkSkin = !darkSkin;

		// Load and display article data
		Cursor cursor = mDbAdapter.fetchBlogEntry(mArticleId);
		// An empty cursor is closed and nulled, so the code below handles "no row" and "no cursor"
		// the same way.
		if (cursor != null && !cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}

		// Let's make sure the article shows up top when the underlying article
		// data changes (e.g. when swiping).
		final ScrollView blogScrollView = (ScrollView) findViewById(R.id.blogScrollView);
		final View blogEmpty = findViewById(R.id.blogEmpty);

		// Jumps back to the top before the content is replaced, so a newly shown article starts at
		// its beginning.
		blogScrollView.fullScroll(ScrollView.FOCUS_UP);
		String teaser = cursor != null ? cursor.getString(cursor
				.getColumnIndex("teaser")) : null;

		// A non-null teaser marks the article as loaded; a missing row or a null teaser shows the
		// empty placeholder and hides sharing.
		if (teaser != null) {
			blogScrollView.setVisibility(View.VISIBLE);

			blogEmpty.setVisibility(View.GONE);
			mShareButton.setVisibility(View.VISIBLE);
			displayBlogEntryInView(cursor);

			// The returned comment count decides below whether the lower pair of prev/next buttons
			// is shown.
			int numComments = displayCommentsInView(darkSkin);

			displayNextPrevButtons(cursor, numComments);
			// For articles reached later within the same activity, this records whether the
			// database already held the article.
			if (!firstViewedArticleInActivity) {
				newArticleFoundInDb = true;
			}
		} else {
			blogScrollView.setVisibility(View.GONE);

			mShareButton.setVisibility(View.INVISIBLE);
			blogEmpty.setVisibility(View.VISIBLE);

			if (!firstViewedArticleInActivity) {
				newArticleFoundInDb = false;
			}
		}

		if (cursor != null) {
			// Index 0 is the local time of the last update and index 1 the server's timestamp;
			// with no row both are 0, so the next request asks for changes since 0.
			mLastUpdateLocalAndServer = new long[] {
					cursor.getLong(cursor.getColumnIndex("localTime")),
					cursor.getLong(cursor.getColumnIndex("serverTime")) };

			cursor.close();
		} else {
			mLastUpdateLocalAndServer = new long[2];
		}
	}

	private void displayBlogEntryInView(final Cursor cursor) {

		SharedPreferences settings = getApplication().getSharedPreferences("Preferences",MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds",false);
		boolean skinJustChanged = settings.getBoolean("dsjc",false);

		if(skinJustChanged)
			darkSkin = !darkSkin;

		CalendarView calendarView = (CalendarView) findViewById(R.id.blogIcon);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(cursor.getLong(cursor
				.getColumnIndex("creationDate")));

		calendarView.setCalendar(calendar);

		TextView titleView = (TextView) findViewById(R.id.blogTitle);
		final String title = cursor.getString(cursor
				.getColumnIndex("title"));

		titleView.setText(title);

		TextView blogAuthorDateNumVisitsView = (TextView) findViewById(R.id.blogAuthorDateNumVisits);
		String author = cursor.getString(cursor
				.getColumnIndex("cb_publicName"));
		final int numVisits = cursor.getInt(cursor
				.getColumnIndex("numVisits"));

		blogAuthorDateNumVisitsView.setText(getResources().getString(
				R.string.a_authorDateNumVisits, author,
				DateFormat.getDateFormat(this).format(calendar.getTime()),
				numVisits));

		TextView blogTranslatorView = (TextView) findViewById(R.id.blogTranslator);

		String translator = cursor.getString(cursor
				.getColumnIndex("tb_publicName"));
		// A null translator name hides the translator line entirely.
		blogTranslatorView.setVisibility(translator != null ? View.VISIBLE
				: View.GONE);
		if(translator != null)
			blogTranslatorView.setText(getResources().getString(
					R.string.article_translatedBy, translator));

		WebView teaserView = (WebView) findViewById(R.id.blogTeaser);
		teaserView.setWebViewClient(new AppWebViewClient(this));
		teaserView.getSettings().setPluginsEnabled(true);
		teaserView.getSettings().setDefaultFontSize(14);
		final String teaser = cursor.getString(cursor
				.getColumnIndex("teaser"));

		// The CSS is chosen by the effective dark-skin flag computed above.
		IOUtils.displayHtml(teaser, darkSkin ? DARK_CSS : DEFAULT_CSS, teaserView);

		WebView contentView = (WebView) findViewById(R.id.blogContent);
		contentView.setWebViewClient(new AppWebViewClient(this));
		contentView.getSettings().setPluginsEnabled(true);
		contentView.getSettings().setDefaultFontSize(14);

		// Only the content WebView gets the dark background; the teaser view's background is left
		// unchanged.
		if(darkSkin)
			contentView.setBackgroundColor(getResources().getColor(R.color.text_background_dark));

		final String content = cursor.getString(cursor
				.getColumnIndex("content"));

		IOUtils.displayHtml(content, darkSkin ? DARK_CSS : DEFAULT_CSS, contentView);
	}

	/**
	 * Show correct prev / next buttons. The code can show a maximum of two pair
	 * of buttons: - The pair of buttons at the top of the page will always show
	 * when there's a next and/or previous article - The pair at the bottom will
	 * show only if the article has comments
	 */
	public void displayNextPrevButtons(Cursor cursor, int numComments) {

		// readBlogEntryFromServerResponse stores -1 for a missing next or previous id, which the
		// checks below rely on.
		mNextArticleId = cursor.getInt(cursor
				.getColumnIndex("next_id"));
		mPreviousArticleId = cursor.getInt(cursor
				.getColumnIndex("previous_id"));

		// Calculate if we should show the next / prev buttons
		boolean hasNext = mNextArticleId >= 0; // -1 means that there's no
												// article id
		mNextArticleButton.setVisibility(hasNext ? View.VISIBLE : View.GONE);
		mNextArticleButton2.setVisibility(hasNext ? View.VISIBLE : View.GONE);

		// Calculate if we should show the next / prev buttons
		boolean hasPrevious = mPreviousArticleId >= 0; // -1 means that there's
														// no article id
		mPreviousArticleButton.setVisibility(hasPrevious ? View.VISIBLE
				: View.GONE);
		mPreviousArticleButton2.setVisibility(hasPrevious ? View.VISIBLE
				: View.GONE);

		// Hide the whole button rows when there's neither a next nor a
		// previous article
		findViewById(R.id.nextPrevButtonLayout).setVisibility(
				hasNext || hasPrevious ? View.VISIBLE : View.GONE);

		// The lower button row and its separator need a neighbouring article and at least one
		// comment; the top row needs only a neighbouring article.
		findViewById(R.id.nextPrevButton2Layout).setVisibility(
				(hasNext || hasPrevious) && numComments > 0 ? View.VISIBLE
						: View.GONE);
		findViewById(R.id.nextPrevButton2Separator).setVisibility(
				(hasNext || hasPrevious) && numComments > 0 ? View.VISIBLE
						: View.GONE);
	}

	@Override
	protected Intent createShareIntent() {
		// Stays null when the article is not in the database.
		Intent result = null;
		// Load the article URL to share
		Cursor cursor = mDbAdapter.fetchBlogEntry(mArticleId);
		if (cursor != null && cursor.moveToFirst()) {
			result = new Intent(Intent.ACTION_SEND);

			String url = cursor.getString(cursor.getColumnIndex("url"));

			// The cursor is closed right after the URL is read; the else branch closes an empty
			// cursor too.
			cursor.close();

			// Set the MIME type
			result.setType("text/plain");
			result.putExtra(Intent.EXTRA_TEXT, url);
		} else if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	protected class BlogEntryUpdater extends AbsCommAsync {

		public BlogEntryUpdater() {
			super((RenbeRelApp) getApplication(), mHandler, mProgressViewController, mUpdating);

		}

		@Override
		protected String createQueryForURL(String language) {
			// Link will have the format 'blog/13416?html=1&since=0'
			long serverTime = mNextArticleId == -1 ? 0
					: mLastUpdateLocalAndServer[1];

			return "blog/" + mArticleId + "?html=1&since=" + serverTime;
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {

			// mLastUpdateLocalAndServer is updated in place by the static helper, so the field
			// already holds the new times when the view refreshes.
			readBlogEntryFromServerResponse(json, mArticleId, mLanguage, mDbAdapter, mLastUpdateLocalAndServer);

			mHandler.post(new MainThreadTaskRunner(
					MainThreadTaskRunner.UPDATE_VIEW_AND_DATE,
					BlogEntryActivity.this));
		}

		@Override
		protected void handleNotModified() {

			// On "not modified" only the local check time moves forward; the server timestamp is
			// kept for the next since= query.
			mLastUpdateLocalAndServer[0] = System.currentTimeMillis();
			mDbAdapter.setBlogEntryLastUpdate(mArticleId,
					mLastUpdateLocalAndServer);

			mHandler.post(new MainThreadTaskRunner(
					MainThreadTaskRunner.UPDATE_DATE,
					BlogEntryActivity.this));
		}

		@Override
		protected boolean handleError(int responseCode) {
			// Only HTTP 403 is handled here, by posting an error message; returning false for
			// other codes leaves them to AbsCommAsync.
			boolean handled = false;
			if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				// Access to the article was denied
				final String errorMessage = getResources().getString(
						R.string.be_forbidden);
				mHandler.post(new MainThreadTaskRunner(BlogEntryActivity.this,
						errorMessage));

				handled = true;
			}

			return handled;
		}
	}

	/**
	 * Stores one server response in the database. blogEntryId -1 means the id is unknown and is
	 * taken from the response's "blogEntry". It returns the id used, or -1 if none was given and
	 * none was found. Required fields that are missing throw JSONException.
	 */
	public static int readBlogEntryFromServerResponse(JSONObject json, int blogEntryId, String language, DbAdapter db, long[] lastUpd)
					throws JSONException {

		JSONObject jsonBlogEntry = null;
		// A missing or malformed "blogEntry" is ignored, so a response carrying only comments
		// still updates those.
		try {
			jsonBlogEntry = json.getJSONObject("blogEntry");
		} catch (Exception e) {
		}

		if (jsonBlogEntry != null) {
			// Information we have about the new blog article
			if(blogEntryId == -1)
				blogEntryId = jsonBlogEntry.getInt("id");
			final String title = jsonBlogEntry.getString("title");
			final String url = jsonBlogEntry.getString("url");
			final String teaserShort = jsonBlogEntry.getString("ts");
			final String teaser = jsonBlogEntry.getString("teaser");
			final String content = jsonBlogEntry.getString("content");
			final int numVisits = jsonBlogEntry.getInt("nv");

			final int createdBy_id = jsonBlogEntry.getInt("cb_id");
			final String createdBy_publicName = jsonBlogEntry
					.getString("cb_pn");
			final long creationDate = jsonBlogEntry.getLong("cd");

			// The translator is optional
			final int translatedBy_id;
			// The translator, next and previous fields are optional and default to 0, null, -1 and
			// -1.
			if (jsonBlogEntry.has("tb_id"))
				translatedBy_id = jsonBlogEntry.getInt("tb_id");
			else
				translatedBy_id = 0;

			final String translatedBy_publicName;
			if (jsonBlogEntry.has("tb_pn"))
				translatedBy_publicName = jsonBlogEntry.getString("tb_pn");
			else
				translatedBy_publicName = null;

			// Extract the next and previous blog ids
			final int next_id;
			if (jsonBlogEntry.has("nx_id"))
				next_id = jsonBlogEntry.getInt("nx_id");
			else
				next_id = -1;

			final int prev_id;
			if (jsonBlogEntry.has("pr_id"))
				prev_id = jsonBlogEntry.getInt("pr_id");
			else
				prev_id = -1;

			db.addUpdateBlogEntry(blogEntryId, language, title, url, teaserShort,
					teaser, content, numVisits, createdBy_id,
					createdBy_publicName, creationDate, translatedBy_id,
					translatedBy_publicName, next_id, prev_id);
		}

		JSONArray jsonComments = null;
		try {
			jsonComments = json.getJSONArray("comments");
		} catch (Exception e) {
		}

		// Comments are only stored when the article id is known, because each one is linked to the
		// article.
		if (jsonComments != null && blogEntryId != -1) {

			// Parse any available comments
			int numComments = jsonComments.length();
			for (int i = 0; i < numComments; i++) {
				JSONObject jsonComment = jsonComments.getJSONObject(i);

				int commentId = jsonComment.getInt("id");
				String commentText = jsonComment.getString("comment");

				// ...and user who made the comment
				int cb_id = jsonComment.getInt("cb_id");
				String cb_publicName = jsonComment.getString("cb_pn");
				long createDate = jsonComment.getLong("cd");
				// A comment flagged "del" is removed locally instead of being inserted or updated.
				boolean deleted = jsonComment.getBoolean("del");
				if(deleted) {
					db.deleteBlogEntryComment(commentId);
				}
				else {
					db.addUpdateBlogEntryComment(commentId, blogEntryId,
							commentText, cb_id, cb_publicName, createDate);
				}
			}
		}

		// Update last update value
		if (blogEntryId != -1) {
			// The response must contain "timestamp" whenever the id is known; a missing value
			// throws after the article and comments were already written.
			lastUpd[0] = System.currentTimeMillis();
			lastUpd[1] = json.getLong("timestamp");

			db.setBlogEntryLastUpdate(blogEntryId, lastUpd);
		}
		return blogEntryId;
	}
}
