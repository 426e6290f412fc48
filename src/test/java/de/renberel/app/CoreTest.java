package de.renberel.app;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import de.renberel.app.controllers.TestsController;
import de.renberel.app.db.DbAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;
import org.junit.Test;

public class CoreTest extends AppTestBase {

	@Test
	public void communicatorSendsLoginAndThrowsOnRefusal() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "wrong", false);
		try {
			app.mCommunicator.executeQuery("acc-get-fabc", null);
			fail();
		} catch (HttpResponseException e) {
			assertEquals(401, e.getStatusCode());
		}
		app.mAccountPrefs.setPassword("secret");
		final JSONObject json = app.mCommunicator.executeQuery("acc-get-fabc", null);
		assertEquals("EUR", json.getString("cur"));
	}

	@Test
	public void notFoundIsAnHttpError() throws Exception {
		try {
			app.mCommunicator.executeQuery("blog/999?html=1&since=0", null);
			fail();
		} catch (HttpResponseException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void asyncRequestReleasesItsFlagAfterAnError() throws Exception {
		final AtomicBoolean updating = new AtomicBoolean(true);
		final de.renberel.app.activities.MainActivity main = startApp();
		final de.renberel.app.controllers.ProgressViewController pvc = new de.renberel.app.controllers.ProgressViewController(
				main, new Handler(Looper.getMainLooper()), de.renberel.appcenter.R.id.listViewBlogEmptyWaitIcon,
				de.renberel.appcenter.R.id.listViewBlogEmptyText, -1);
		new de.renberel.app.util.AbsCommAsync(app, new Handler(Looper.getMainLooper()), pvc, updating) {
			@Override
			protected String createQueryForURL(String language) {
				return "no-such-call";
			}

			@Override
			protected void handleResult(JSONObject json) {
				fail();
			}
		}.run();
		assertFalse(updating.get());
	}

	@Test
	public void dbKeepsTheNewestArticlesOfEachLanguage() {
		final DbAdapter db = app.getDbAdapter();
		app.mStorageSettings.mTestReportsNum = 2;
		for (int i = 1; i <= 3; i++) {
			db.addUpdateTestReport(i, "en", "u" + i, "t" + i, "s", 3, i * 1000L);
		}
		db.addUpdateTestReport(9, "de", "u9", "t9", "s", 3, 1L);
		db.updateTestReportIcon("u3", new byte[] {1});
		db.addUpdateTestReport(3, "en", "u3", "changed", "s", 4, 3000L);
		db.deleteOldTestReports();
		final Cursor c = db.fetchAllTestReportTeasers("en");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(3, c.getInt(0));
		assertEquals("changed", c.getString(2));
		assertNotNull("icon kept while its URL is unchanged", c.getBlob(1));
		c.close();
		assertEquals(1, db.fetchAllTestReportTeasers("de").getCount());
		assertArrayEquals(new long[] {0, 0}, db.getTestReportLastUpdate("en"));
	}
}
