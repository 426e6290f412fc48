/*
 * Tests the test-report and blog tabs and their article screens: opening from the list, showing
 * content, writing comments, going to the next entry, the text-size setting, and skipping a
 * refetch of an unchanged entry. openFromTab selects a main tab, waits for two list entries and a
 * filled "Updated on" label, taps a row and builds the article from the started intent. comment
 * goes through AddArticleCommentActivity and hands its result back by hand. times reads an entry's
 * stored local and server times from the database.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.renberel.app.activities.AddArticleCommentActivity;
import de.renberel.app.activities.BlogEntryActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.activities.TestReportActivity;
import de.renberel.appcenter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class ArticlesTest extends AppTestBase {

	/** Opens row index of the tab's list, as a tap does, and returns the article screen. */
	private <T extends Activity> T openFromTab(int tab, int listId, int lastUpdateId, int index, Class<T> type) throws Exception {
		final MainActivity main = startApp();
		main.mNavView.setSelection(tab);
		final ListView list = (ListView) main.findViewById(listId);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The label must be longer than its "Updated on" prefix alone, which shows that a time was
		// added after the list loaded.
		assertTrue(((TextView) main.findViewById(lastUpdateId)).getText().length() > "Updated on".length());
		shadowOf(list).performItemClick(index);
		final T article = Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
		article.onWindowFocusChanged(true);
		return article;
	}

	/** Writes a comment from the article's button and hands the result back. */
	private void comment(Activity article, String text) throws Exception {
		article.findViewById(R.id.addCommentButton).performClick();
		final Intent write = shadowOf(article).getNextStartedActivityForResult().intent;
		final AddArticleCommentActivity form = Robolectric.buildActivity(AddArticleCommentActivity.class, write).setup().get();
		((EditText) form.findViewById(R.id.comment)).setText(text);
		form.findViewById(R.id.saveButton).performClick();
		// The form finishes only once the server has accepted the comment. The result handed back
		// afterwards makes the article reload its comments.
		waitFor(form::isFinishing);
		shadowOf(article).receiveResult(write, Activity.RESULT_OK, null);
	}

	private static int comments(Activity article) {
		// The container holds three views per comment, so for example 6 children count as 2
		// comments.
		return ((LinearLayout) article.findViewById(R.id.commentsContainer)).getChildCount() / 3;
	}

	@Test
	public void testReportShowsItsAspectsAndTakesAComment() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		final TestReportActivity report = openFromTab(1, R.id.listViewTests, R.id.testsLastUpdate, 1, TestReportActivity.class);
		waitFor(() -> report.findViewById(R.id.testScrollView).getVisibility() == View.VISIBLE);
		assertEquals("Quick Notes in test", ((TextView) report.findViewById(R.id.testTitle)).getText().toString());
		assertEquals("Good", ((TextView) report.findViewById(R.id.testRatingText)).getText().toString());
		final LinearLayout shots = (LinearLayout) report.findViewById(R.id.testScreenshots);
		waitFor(() -> shots.getChildCount() == 1);
		comment(report, "Useful test.");
		assertEquals(1, comments(report));
		report.findViewById(R.id.buttonTestReportGoToApp).performClick();
		assertEquals("com.example.notes", shadowOf(report).getNextStartedActivity().getStringExtra("appId"));
	}

	@Test
	public void blogEntryGoesToTheNextOneAndTakesAComment() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		final BlogEntryActivity entry = openFromTab(2, R.id.listViewBlog, R.id.blogLastUpdate, 1, BlogEntryActivity.class);
		waitFor(() -> entry.findViewById(R.id.blogScrollView).getVisibility() == View.VISIBLE);
		assertEquals("Welcome to the blog", ((TextView) entry.findViewById(R.id.blogTitle)).getText().toString());
		// The entry already has one comment, so after writing one the count is 2.
		assertEquals(1, comments(entry));
		comment(entry, "Thanks!");
		assertEquals(2, comments(entry));
		entry.findViewById(R.id.nextArticleButton).performClick();
		waitFor(() -> "Apps of the month".equals(((TextView) entry.findViewById(R.id.blogTitle)).getText().toString()));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void textSizeWorkaroundScalesArticlesByTheDensity() throws Exception {
		final MainActivity main = startApp();
		main.mNavView.setSelection(2);
		final ListView list = (ListView) main.findViewById(R.id.listViewBlog);
		waitFor(() -> list.getAdapter().getCount() == 2);
		for (String[] choice : new String[][] {{"1", "body{font-size:67%}"}, {"2", "body{font-size:150%}"}}) {
			// Menu item 100 opens the settings dialog on the main screen, where the spinner picks
			// the setting.
			shadowOf(main).clickMenuItem(100);
			final AlertDialog prefs = ShadowAlertDialog.getLatestAlertDialog();
			((Spinner) prefs.findViewById(R.id.webviewBugSpinner)).setSelection(Integer.parseInt(choice[0]));
			prefs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling applies the saved choice before the next entry is opened with it.
			ShadowLooper.idleMainLooper();
			shadowOf(list).performItemClick(1);
			final BlogEntryActivity entry = Robolectric.buildActivity(BlogEntryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			entry.onWindowFocusChanged(true);
			waitFor(() -> entry.findViewById(R.id.blogScrollView).getVisibility() == View.VISIBLE);
			// The article body is passed to the WebView with loadDataWithBaseURL, so the size rule
			// appears in that data.
			assertTrue(shadowOf((WebView) entry.findViewById(R.id.blogContent)).getLastLoadDataWithBaseURL().data.contains(choice[1]));
		}
	}

	@Test
	public void anUnchangedEntryIsNotFetchedAgain() throws Exception {
		final BlogEntryActivity entry = openFromTab(2, R.id.listViewBlog, R.id.blogLastUpdate, 1, BlogEntryActivity.class);
		waitFor(() -> entry.findViewById(R.id.blogScrollView).getVisibility() == View.VISIBLE);
		final long[] first = times(11);
		// The pause makes a new local check time strictly greater than the first one.
		Thread.sleep(5);
		// reload: the server answers 304, so the entry stays and only the local check time moves
		shadowOf(entry).clickMenuItem(100);
		// Item 100 on the entry screen reloads it. Only the local time may grow, while the server
		// time stays equal.
		waitFor(() -> times(11)[0] > first[0]);
		assertEquals(first[1], times(11)[1]);
		assertEquals("Welcome to the blog", ((TextView) entry.findViewById(R.id.blogTitle)).getText().toString());
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		final MainActivity main = startApp();
		final AddArticleCommentActivity form = Robolectric.buildActivity(AddArticleCommentActivity.class,
				AddArticleCommentActivity.createIntent(main, 0, 11, null, "Back")).setup().get();
		// With no app id, the form hides the rating. Saving with empty text must keep it open.
		assertEquals(View.GONE, form.findViewById(R.id.commentRating).getVisibility());
		form.findViewById(R.id.saveButton).performClick();
		assertFalse(form.isFinishing());
	}

	private long[] times(int id) {
		final android.database.Cursor c = app.getDbAdapter().fetchBlogEntry(id);
		// The entry must exist; with no row, moveToFirst fails and getLong throws. Closing
		// releases the cursor after both values are read.
		c.moveToFirst();
		final long[] result = {c.getLong(c.getColumnIndex("localTime")), c.getLong(c.getColumnIndex("serverTime"))};
		c.close();
		return result;
	}
}
