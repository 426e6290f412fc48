/*
 * Shows one test report on top of ArticleActivity's article handling. The updater fetches the
 * report and its comments as JSON, readTestReportFromServerResponse writes them into the database
 * together with the update times, and updateView renders everything from the database cursor. What
 * is shown therefore always comes from the stored copy. The four rated aspects are driven by three
 * parallel tables of view ids, database columns and JSON keys. Screenshots are a space-separated
 * URL list: each URL is fetched through an image queue and inserted on the main thread at its
 * place in that list, whatever order the downloads finish in.
 */
package de.renberel.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.views.RatingView;
import de.renberel.appcenter.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test report: the overall rating, the rated aspects, screenshots, the tested app and the
 * comments. It is fetched like a blog entry and kept in the database.
 */
public class TestReportActivity extends ArticleActivity implements OnImageLoadedListener {

	/**
	 * Row i of ASPECTS, ASPECT_COLUMNS and ASPECT_KEYS describes the same aspect: the rating and
	 * text views, the database columns, then the JSON keys. Reordering one table without the
	 * others pairs ratings and texts with the wrong aspect.
	 */
	private static final int[][] ASPECTS = {
		{R.id.testFBRating, R.id.testFeaturesBenefit}, {R.id.testSORating, R.id.testScreenOperation},
		{R.id.testSSRating, R.id.testSpeedStability}, {R.id.testPRating, R.id.testPrice}};
	private static final String[][] ASPECT_COLUMNS = {
		{"fbRating", "featuresBenefit"}, {"soRating", "screenOperation"}, {"ssRating", "speedStability"}, {"pRating", "price"}};
	private static final String[][] ASPECT_KEYS = {{"fbr", "fb"}, {"sor", "so"}, {"ssr", "ss"}, {"pr", "p"}};

	private String mAppId;
	/**
	 * The screenshot list last queued, also used to order screenshots as they arrive. Because it
	 * starts empty, the first stored list always triggers loading, while an unchanged list on
	 * later redraws queues nothing again.
	 */
	private String mScreenshots = "";
	private final ImageLoaderQueue mImageLoaderQueue = new ImageLoaderQueue(Controller.THREAD_POOL, this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set after super.onCreate but before setContentView, so the layout is
		// inflated with it.
		setTheme(getSharedPreferences("Preferences", MODE_PRIVATE).getInt("theme_resid",
				darkSkin() ? R.style.AppCenterDarkTheme : R.style.AppCenterDefaultTheme));
		setContentView(R.layout.test_report);
		findViewById(R.id.buttonTestReportGoToApp).setOnClickListener(this);
		finishInitialization();
	}

	private boolean darkSkin() {
		final SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
		return settings.getBoolean("ds", false) ^ settings.getBoolean("dsjc", false);
	}

	@Override
	protected Cursor getCommentsCursor() {
		return mDbAdapter.fetchTestReportComments(mArticleId);
	}

	@Override
	protected void trackPageView() {
		((RenbeRelApp) getApplication()).trackPageView("/tests/view/" + mArticleId);
	}

	@Override
	protected Runnable createUpdateThread() {
		return new TestReportUpdater();
	}

	@Override
	protected Intent createShareIntent() {
		Intent result = null;
		// Returns null when no row is stored for the article; otherwise the shared text is the
		// report's stored url.
		final Cursor cursor = mDbAdapter.fetchTestReport(mArticleId);
		if (cursor.moveToFirst()) {
			result = new Intent(Intent.ACTION_SEND);
			result.setType("text/plain");
			result.putExtra(Intent.EXTRA_TEXT, cursor.getString(cursor.getColumnIndex("url")));
		}
		cursor.close();
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonTestReportGoToApp) {
			AppActivity.start(this, mAppId, getResources().getString(R.string.tr_backFrom_app), "OTHER:AppCenter:TestReport");
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void updateView() {
		final boolean darkSkin = darkSkin();
		final Cursor cursor = mDbAdapter.fetchTestReport(mArticleId);
		// A row whose teaser is null is treated the same as no row at all.
		final boolean found = cursor.moveToFirst() && cursor.getString(cursor.getColumnIndex("teaser")) != null;
		final ScrollView scrollView = (ScrollView) findViewById(R.id.testScrollView);
		// Each redraw scrolls back to the top, so moving to the next or previous report starts at
		// its title.
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		scrollView.setVisibility(found ? View.VISIBLE : View.GONE);
		findViewById(R.id.testEmpty).setVisibility(found ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps the share button's space in the layout.
		mShareButton.setVisibility(found ? View.VISIBLE : View.INVISIBLE);
		if (found) {
			displayTestReportInView(cursor, darkSkin);
			final int numComments = displayCommentsInView(darkSkin);
			mNextArticleId = cursor.getInt(cursor.getColumnIndex("next_id"));
			mPreviousArticleId = cursor.getInt(cursor.getColumnIndex("previous_id"));
			// -1 marks a missing neighbour; it is the value stored when the server sent no nx_id
			// or pr_id. Any id of 0 or more shows the matching buttons.
			final boolean neighbours = mNextArticleId >= 0 || mPreviousArticleId >= 0;
			for (Button b : new Button[] {mNextArticleButton, mNextArticleButton2})
				b.setVisibility(mNextArticleId >= 0 ? View.VISIBLE : View.GONE);
			for (Button b : new Button[] {mPreviousArticleButton, mPreviousArticleButton2})
				b.setVisibility(mPreviousArticleId >= 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.nextPrevButtonLayout).setVisibility(neighbours ? View.VISIBLE : View.GONE);
			// The second row of navigation buttons only appears when the report has both a
			// neighbour and at least one comment.
			findViewById(R.id.nextPrevButton2Layout).setVisibility(neighbours && numComments > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.nextPrevButton2Separator).setVisibility(neighbours && numComments > 0 ? View.VISIBLE : View.GONE);
		}
		if (!firstViewedArticleInActivity) {
			newArticleFoundInDb = found;
		}
		// With nothing stored both times are 0. They are read before cursor.close, which must stay
		// last.
		mLastUpdateLocalAndServer = found
				? new long[] {cursor.getLong(cursor.getColumnIndex("localTime")), cursor.getLong(cursor.getColumnIndex("serverTime"))}
				: new long[] {0, 0};
		cursor.close();
	}

	private void displayTestReportInView(Cursor c, boolean darkSkin) {
		final String css = darkSkin ? DARK_CSS : DEFAULT_CSS;
		final AppWebViewClient client = new AppWebViewClient(this);
		// The icon is optional; when it is null the image view keeps whatever it showed before.
		final byte[] icon = c.getBlob(c.getColumnIndex("icon"));
		if (icon != null)
			((ImageView) findViewById(R.id.testIcon)).setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
		((TextView) findViewById(R.id.testTitle)).setText(c.getString(c.getColumnIndex("title")));
		((RatingView) findViewById(R.id.testRating)).setRating(c.getInt(c.getColumnIndex("avgRating")));
		((TextView) findViewById(R.id.testRatingText)).setText(c.getString(c.getColumnIndex("ratingText")));
		final Date date = new Date(c.getLong(c.getColumnIndex("creationDate")));
		((TextView) findViewById(R.id.testAuthorDateNumVisits)).setText(getResources().getString(R.string.a_authorDateNumVisits,
				c.getString(c.getColumnIndex("cb_publicName")), DateFormat.getDateInstance().format(date), c.getInt(c.getColumnIndex("numVisits"))));
		final String translator = c.getString(c.getColumnIndex("tb_publicName"));
		final TextView translatorView = (TextView) findViewById(R.id.testTranslator);
		// The translator line shows only when a translator name is stored.
		translatorView.setVisibility(translator != null ? View.VISIBLE : View.GONE);
		if (translator != null)
			translatorView.setText(getResources().getString(R.string.article_translatedBy, translator));
		((TextView) findViewById(R.id.testVersion)).setText(getResources().getString(R.string.tr_testVersion) + " " + c.getString(c.getColumnIndex("version")));
		final WebView teaser = (WebView) findViewById(R.id.testTeaser);
		teaser.setWebViewClient(client);
		IOUtils.displayHtml(c.getString(c.getColumnIndex("teaser")), css, teaser);
		for (int i = 0; i < ASPECTS.length; i++) {
			((RatingView) findViewById(ASPECTS[i][0])).setRating(c.getInt(c.getColumnIndex(ASPECT_COLUMNS[i][0])));
			final WebView text = (WebView) findViewById(ASPECTS[i][1]);
			text.setWebViewClient(client);
			IOUtils.displayHtml(c.getString(c.getColumnIndex(ASPECT_COLUMNS[i][1])), css, text);
		}
		mAppId = c.getString(c.getColumnIndex("appId"));
		findViewById(R.id.buttonTestReportGoToApp).setVisibility(mAppId != null ? View.VISIBLE : View.GONE);
		final String screenshots = c.getString(c.getColumnIndex("screenshots"));
		// Screenshots are reloaded only when the URL list has changed, and the old images are
		// removed before the new ones are queued. A null list leaves the current screenshots in
		// place.
		if (screenshots != null && !screenshots.equals(mScreenshots)) {
			mScreenshots = screenshots;
			((LinearLayout) findViewById(R.id.testScreenshots)).removeAllViews();
			// Splitting "a  b" on a single space gives "a", "" and "b"; the empty entry is
			// skipped.
			for (String url : screenshots.split(" ")) {
				if (url.length() > 0)
					mImageLoaderQueue.add(url);
			}
		}
	}

	@Override
	public void imageLoaded(String imageURL, InputStream imageData) {
		try {
			// The stream is read into bytes on the loader's thread, and only the bytes go to the
			// main thread. If reading fails, nothing is posted.
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_SCREENSHOT, this, imageURL, IOUtils.getBytes(imageData)));
		} catch (IOException e) {
			// the screenshot stays missing
		}
	}

	/**
	 * Adds a loaded screenshot to the report, in the order of the report's list.
	 */
	public void updateScreenshot(String imageURL, byte[] imageData) {
		// Data that does not decode to a bitmap is dropped.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (bitmap == null)
			return;
		final LinearLayout screenshots = (LinearLayout) findViewById(R.id.testScreenshots);
		final ImageView view = new ImageView(this);
		view.setImageBitmap(bitmap);
		view.setTag(imageURL);
		final String[] urls = mScreenshots.split(" ");
		// The index counts the already shown screenshots whose URLs come before imageURL in
		// mScreenshots. For a list "a b c" with c and a already shown, loading b counts a, stops
		// at b and inserts at 1, giving a, b, c.
		int index = 0;
		for (String url : urls) {
			if (url.equals(imageURL))
				break;
			for (int i = 0; i < screenshots.getChildCount(); i++) {
				if (url.equals(screenshots.getChildAt(i).getTag()))
					index++;
			}
		}
		screenshots.addView(view, index);
	}

	protected class TestReportUpdater extends AbsCommAsync {

		public TestReportUpdater() {
			super((RenbeRelApp) getApplication(), mHandler, mProgressViewController, mUpdating);
		}

		@Override
		protected String createQueryForURL(String language) {
			// since is 0 whenever mNextArticleId is -1; otherwise it is the server time of the
			// stored copy.
			return "test/" + mArticleId + "?html=1&since=" + (mNextArticleId == -1 ? 0 : mLastUpdateLocalAndServer[1]);
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {
			readTestReportFromServerResponse(json, mArticleId, mLanguage);
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW_AND_DATE, TestReportActivity.this));
		}

		@Override
		protected void handleNotModified() {
			// On a not-modified answer only the local check time moves. The server time stays, so
			// the next request asks with the same since value.
			mLastUpdateLocalAndServer[0] = System.currentTimeMillis();
			mDbAdapter.setTestReportLastUpdate(mArticleId, mLastUpdateLocalAndServer);
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_DATE, TestReportActivity.this));
		}

		@Override
		protected boolean handleError(int statusCode) {
			// A 403 posts the forbidden message and returns true; any other status returns false
			// to the base class.
			if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				mHandler.post(new MainThreadTaskRunner(TestReportActivity.this, getResources().getString(R.string.tr_forbidden)));
				return true;
			}
			return false;
		}
	}

	/**
	 * Stores the report and its comments and the times of this update.
	 */
	private void readTestReportFromServerResponse(JSONObject json, int id, String language) throws JSONException {
		// The report object is optional: an answer holding only comments still updates the
		// comments and the times.
		final JSONObject r = json.optJSONObject("testReport");
		if (r != null) {
			final JSONArray shots = r.optJSONArray("shots");
			final StringBuilder screenshots = new StringBuilder();
			// Shot URLs are joined with trailing spaces and trimmed at the end, so ["u1", "u2"] is
			// stored as "u1 u2".
			for (int i = 0; shots != null && i < shots.length(); i++) {
				screenshots.append(shots.getString(i)).append(' ');
			}
			final int[] ratings = new int[ASPECT_KEYS.length];
			final String[] texts = new String[ASPECT_KEYS.length];
			for (int i = 0; i < ASPECT_KEYS.length; i++) {
				// A missing aspect key makes getInt or getString throw. That aborts the whole
				// update before the report, the comments or the times are written.
				ratings[i] = r.getInt(ASPECT_KEYS[i][0]);
				texts[i] = r.getString(ASPECT_KEYS[i][1]);
			}
			// Optional fields have fallbacks: tb_pn and aid become null, and nx_id and pr_id
			// become -1.
			mDbAdapter.addUpdateTestReport(id, language, r.getString("iu"), r.getString("title"), r.getString("ts"), r.getInt("ar"),
					r.getLong("cd"), r.getString("url"), r.getString("teaser"), r.getInt("nv"), r.getString("cb_pn"),
					r.has("tb_pn") ? r.getString("tb_pn") : null, r.optInt("nx_id", -1), r.optInt("pr_id", -1),
					r.has("aid") ? r.getString("aid") : null, r.getString("ver"), r.getString("art"),
					ratings[0], texts[0], ratings[1], texts[1], ratings[2], texts[2], ratings[3], texts[3], screenshots.toString().trim());
		}
		final JSONArray comments = json.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			final JSONObject c = comments.getJSONObject(i);
			// A comment flagged del is deleted by its id; every other comment is inserted or
			// updated.
			if (c.getBoolean("del")) {
				mDbAdapter.deleteTestReportComment(c.getInt("id"));
			} else {
				mDbAdapter.addUpdateTestReportComment(c.getInt("id"), id, c.getString("comment"), c.getInt("cb_id"), c.getString("cb_pn"), c.getLong("cd"));
			}
		}
		// The times are set only after every write has succeeded, so a failure above leaves the
		// previous times in place.
		mLastUpdateLocalAndServer[0] = System.currentTimeMillis();
		mLastUpdateLocalAndServer[1] = json.getLong("timestamp");
		mDbAdapter.setTestReportLastUpdate(id, mLastUpdateLocalAndServer);
	}
}
