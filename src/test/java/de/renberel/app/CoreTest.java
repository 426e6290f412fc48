/*
 * Runs two core paths of the app under Robolectric: a forum reload against a server address that
 * answers 404 followed by one against the right address, and the database's pruning of test
 * reports per language. The first test changes the "server" preference between two clicks of menu
 * item 110, so each click must read the address anew. The second fills the report table, updates
 * one row and prunes it, then reads the rows back through the teaser cursor.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.LinearLayout;

import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.appcenter.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CoreTest extends AppTestBase {

	@Test
	public void aFailedReloadShowsTheServersErrorAndTheNextReloadGoesOut() throws Exception {
		final MainActivity main = startApp();
		main.mNavView.setSelection(3);
		final LinearLayout threads = (LinearLayout) main.findViewById(R.id.forumThreads);
		// Selecting index 3 starts the forum load; two rows are the threads the test server lists
		// by default.
		waitFor(() -> threads.getChildCount() == 2);
		final SharedPreferences settings = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// Appending "gone/" makes the next request get a 404; commit writes the preference
		// synchronously, so it is in place before the click.
		settings.edit().putString("server", server.url() + "gone/").commit();
		shadowOf(main).clickMenuItem(110);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(main.getString(R.string.http_error_with_code, 404, "")));
		settings.edit().putString("server", server.url()).commit();
		// The count is taken after the address is restored, so the wait below passes only if a new
		// forum-threads request goes out after the failed one.
		final long loads = server.requests().stream().filter("forum-threads"::equals).count();
		shadowOf(main).clickMenuItem(110);
		waitFor(() -> server.requests().stream().filter("forum-threads"::equals).count() > loads);
	}

	@Test
	public void dbKeepsTheNewestArticlesOfEachLanguage() {
		final DbAdapter db = app.getDbAdapter();
		// The limit of two holds per language. Trace: the "en" reports 1, 2 and 3 carry times
		// 1000, 2000 and 3000, so pruning keeps 3 and 2 and drops 1, while the single "de" report,
		// with time 1, stays.
		app.mStorageSettings.mTestReportsNum = 2;
		for (int i = 1; i <= 3; i++) {
			db.addUpdateTestReport(i, "en", "u" + i, "t" + i, "s", 3, i * 1000L);
		}
		db.addUpdateTestReport(9, "de", "u9", "t9", "s", 3, 1L);
		db.updateTestReportIcon("u3", new byte[] {1});
		// Same id and same URL "u3" but a new title and a new fourth value, so the row is updated
		// rather than added, and the icon stored for "u3" must survive the update.
		db.addUpdateTestReport(3, "en", "u3", "changed", "s", 4, 3000L);
		db.deleteOldTestReports();
		final Cursor c = db.fetchAllTestReportTeasers("en");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// Column 0 is the id; the first row is report 3, the newest at 3000.
		assertEquals(3, c.getInt(0));
		assertEquals("changed", c.getString(2));
		assertNotNull("icon kept while its URL is unchanged", c.getBlob(1));
		c.close();
		assertEquals(1, db.fetchAllTestReportTeasers("de").getCount());
		assertArrayEquals(new long[] {0, 0}, db.getTestReportLastUpdate("en"));
	}
}
