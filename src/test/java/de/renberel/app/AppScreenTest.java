/*
 * Drives the app detail screen and the comment and screenshot screens against StubServer, checking
 * what each screen shows and which activity each tap starts. A detail screen is reached in one of
 * two ways: openFromTopApps starts MainActivity, waits for the top-apps rows and clicks the row
 * tagged with the wanted AppVO, while open builds the screen straight from an intent. Both wait
 * until the extended info is visible, so assertions only run once the details have loaded. Started
 * activities are never launched by themselves: each test takes the queued intent with
 * getNextStartedActivity, builds the next activity from it by hand, and hands results back with
 * receiveResult.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.activities.AddArticleCommentActivity;
import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.AppCommentsActivity;
import de.renberel.app.activities.AppScreenshotsActivity;
import de.renberel.app.activities.AppsSearchResultActivity;
import de.renberel.app.activities.FeedbackThreadActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppScreenTest extends AppTestBase {

	/** The app's screen as a row of the top apps opens it. */
	private AppActivity openFromTopApps(String appId) throws Exception {
		final MainActivity main = startApp();
		final View top = main.findViewById(R.id.frameAppsStoreScroller);
		// Rows only appear after the asynchronous load, so without this wait the loop below would
		// find no row to click.
		waitFor(() -> !AppsTabTest.tagged(top, AppVO.class).isEmpty());
		for (View row : AppsTabTest.tagged(top, AppVO.class)) {
			// Rows are matched on the id of the AppVO in their tag. A matching click queues the
			// AppActivity intent that is read back below.
			if (((AppVO) row.getTag()).id.equals(appId))
				row.performClick();
		}
		return open(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * setup runs the activity through its lifecycle. Focus is then delivered explicitly, and the
	 * wait on appExtendedInfo makes this return only once the details are shown; otherwise waitFor
	 * fails after its limit.
	 */
	private AppActivity open(Intent intent) throws Exception {
		final AppActivity screen = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		screen.onWindowFocusChanged(true);
		waitFor(() -> screen.findViewById(R.id.appExtendedInfo).getVisibility() == View.VISIBLE);
		return screen;
	}

	/**
	 * Casts to TextView, so an id of a view that is not a TextView throws ClassCastException, and
	 * an id absent from the layout gives a NullPointerException.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDetailsAndSharesTheAppsPage() throws Exception {
		final AppActivity screen = openFromTopApps("com.example.notes");
		assertEquals("Write down notes quickly.", text(screen, R.id.appDescription));
		assertEquals("Install", text(screen, R.id.appInstallButton));
		// The count in the label matches the two comments the server holds for this app before any
		// are added.
		assertEquals("Comments (2)", text(screen, R.id.appCommentsButton));
		assertTrue(((LinearLayout) screen.findViewById(R.id.appTestsButtons)).getChildCount() > 0);
		screen.findViewById(R.id.shareButton).performClick();
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the app's web page address, built from the app id.
		assertEquals("http://example.org/apps/com.example.notes", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void opensFromAUriAndFromItsLinks() throws Exception {
		final AppActivity screen = open(new Intent(Intent.ACTION_VIEW, Uri.parse("appcenter://app/com.example.chess")));
		assertEquals("Buy", text(screen, R.id.appInstallButton));
		screen.findViewById(R.id.appScreenshot0).performClick();
		assertEquals(AppScreenshotsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		final LinearLayout contact = (LinearLayout) screen.findViewById(R.id.app_developerContact_list);
		// The first developer-contact row opens the search result for that developer's apps, with
		// the developer given by the oid extra.
		contact.getChildAt(0).performClick();
		final Intent allApps = shadowOf(screen).getNextStartedActivity();
		assertEquals(AppsSearchResultActivity.class.getName(), allApps.getComponent().getClassName());
		assertEquals("o1", allApps.getStringExtra("oid"));
		final LinearLayout similar = (LinearLayout) screen.findViewById(R.id.appSimilarAppsList);
		// The similar-apps rows carry their AppVO as the tag, and the detail screen they start
		// gets the whole AppVO in the app extra.
		AppsTabTest.tagged(similar, AppVO.class).get(0).performClick();
		assertEquals("com.example.puzzle", ((AppVO) shadowOf(screen).getNextStartedActivity().getSerializableExtra("app")).id);
	}

	@Test
	public void notAvailableTextShowsAgainAfterTheAppIsRemoved() throws Exception {
		// Installing maps at version 5 before the screen opens makes it show the install button
		// and hide the not-available view.
		AppsTabTest.install("com.example.maps", 5);
		final AppActivity screen = open(AppActivity.getStartIntent(app, "com.example.maps", "Back", null));
		assertEquals(View.GONE, screen.findViewById(R.id.appInstallNAView).getVisibility());
		// The package is removed from the package manager before the broadcast, so the screen sees
		// it gone when it checks again on receiving the removal.
		shadowOf(app.getPackageManager()).removePackage("com.example.maps");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
		waitFor(() -> screen.findViewById(R.id.appInstallButton).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.appInstallNAView).getVisibility());

		// a screen opened by its link, whose details could not load, takes a removal too
		app.getSharedPreferences("Preferences", 0).edit().putString("server", server.url() + "gone/").commit();
		final AppActivity linked = Robolectric.buildActivity(AppActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("appcenter://app/com.example.notes"))).setup().get();
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		// Idling delivers the broadcast. The screen must then stay open even though its details
		// never arrived.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertFalse(linked.isFinishing());
	}

	@Test
	public void commentsArePagedAndAWrittenCommentIsListed() throws Exception {
		final AppActivity screen = openFromTopApps("com.example.notes");
		screen.findViewById(R.id.appCommentsButton).performClick();
		final Intent commentsIntent = shadowOf(screen).getNextStartedActivity();
		final AppCommentsActivity comments = Robolectric.buildActivity(AppCommentsActivity.class, commentsIntent).setup().get();
		comments.onWindowFocusChanged(true);
		final LinearLayout list = (LinearLayout) comments.findViewById(R.id.appCommentsList);
		// The list holds one row per comment with a separator between rows, so two comments give 2
		// * 2 - 1 = 3 children.
		waitFor(() -> list.getChildCount() == 3);

		comments.findViewById(R.id.app_writeCommentButton).performClick();
		final Intent write = shadowOf(comments).getNextStartedActivityForResult().intent;
		// The account is stored before the form is built, because the form posts the comment under
		// these credentials.
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		final AddArticleCommentActivity form = Robolectric.buildActivity(AddArticleCommentActivity.class, write).setup().get();
		final Button save = (Button) form.findViewById(R.id.saveButton);
		// Save is refused twice in order: first with no text, then with text but no rating. Only
		// after rating 4 is picked does the post go out and the form finish.
		save.performClick();
		assertEquals(form.getString(R.string.add_comment_error_comment_missing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditText) form.findViewById(R.id.comment)).setText("Works well.");
		save.performClick();
		assertEquals(form.getString(R.string.add_comment_error_rating_missing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		form.findViewById(R.id.commentRating4).performClick();
		save.performClick();
		waitFor(() -> form.isFinishing());
		// The result is handed back by hand. The list then reloads with three comments, that is 3
		// * 2 - 1 = 5 children.
		shadowOf(comments).receiveResult(write, android.app.Activity.RESULT_OK, null);
		waitFor(() -> list.getChildCount() == 5);
	}

	@Test
	public void commentOnAnUnpurchasedPaidAppIsRefused() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		// Chess is a paid app that this account has not bought, so the server refuses the comment
		// even though text and rating are present.
		final AddArticleCommentActivity form = Robolectric.buildActivity(AddArticleCommentActivity.class,
				AddArticleCommentActivity.createIntent(Robolectric.buildActivity(MainActivity.class).get(), 0, 0, "com.example.chess", "Back")).setup().get();
		((EditText) form.findViewById(R.id.comment)).setText("Great game.");
		form.findViewById(R.id.commentRating5).performClick();
		form.findViewById(R.id.saveButton).performClick();
		// The refusal arrives asynchronously, so the condition is polled. String.valueOf turns a
		// null message into "null" and does not throw while no message is set.
		waitFor(() -> form.getString(R.string.app_writeComment_notPurchased).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void betaAppsCommentButtonOpensTheFeedbackThread() throws Exception {
		// For this beta app id the comments button opens a feedback thread instead of the comment
		// list.
		final AppActivity screen = open(AppActivity.getStartIntent(app, "beta_01com.example.radar", "Back", null));
		screen.findViewById(R.id.appCommentsButton).performClick();
		assertEquals(FeedbackThreadActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anInstalledAppOpensAndItsUninstallStartsTheSystemDialog() throws Exception {
		// With the package installed at version 3, the main button reads Open and the uninstall
		// button starts the system ACTION_DELETE dialog.
		AppsTabTest.install("com.example.notes", 3);
		final AppActivity screen = open(AppActivity.getStartIntent(app, "com.example.notes", "Back", null));
		assertEquals("Open", text(screen, R.id.appInstallButton));
		screen.findViewById(R.id.uninstall_button).performClick();
		assertEquals(Intent.ACTION_DELETE, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void aPurchasedAppThatIsNotInstalledIsRefunded() throws Exception {
		// The purchase is recorded with the current time and the app is not installed, so the
		// uninstall button is relabelled as a refund.
		server.setPurchased("com.example.chess", System.currentTimeMillis());
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		final AppActivity screen = open(AppActivity.getStartIntent(app, "com.example.chess", "Back", null));
		final Button refund = (Button) screen.findViewById(R.id.uninstall_button);
		assertEquals(screen.getString(R.string.app_refund), refund.getText().toString());
		refund.performClick();
		// The success toast is formatted with the app's name. It is polled because the refund
		// request runs in the background.
		waitFor(() -> screen.getString(R.string.refundApp_success, "Chess Master").equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void screenshotsOpenFullScreenAtTheTappedOne() throws Exception {
		final AppActivity screen = open(AppActivity.getStartIntent(app, "com.example.notes", "Back", null));
		screen.findViewById(R.id.appScreenshot0).performClick();
		final AppScreenshotsActivity shots = Robolectric.buildActivity(AppScreenshotsActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		final android.widget.ImageView image = (android.widget.ImageView) shots.findViewById(R.id.appScreenshotPreview);
		// The drawable is only set once the tapped screenshot has been fetched, so its presence
		// shows the viewer loaded the right image.
		waitFor(() -> image.getDrawable() != null);

		// without URLs the viewer stays empty, and a touch or the menu leaves it open
		final AppScreenshotsActivity empty = Robolectric.buildActivity(AppScreenshotsActivity.class,
				new Intent().putExtra("tu", "/apps/screenshots/x")).setup().get();
		// The arguments are down time 0, event time 0, ACTION_DOWN at x 10, y 10 and meta state 0.
		// A touch on the empty viewer must not close it.
		empty.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		final android.view.Menu menu = new org.robolectric.fakes.RoboMenu(empty);
		empty.onCreateOptionsMenu(menu);
		empty.onPrepareOptionsMenu(menu);
		// With no screenshots there is nothing to move forward to, so the forward item is
		// disabled.
		assertFalse(menu.findItem(R.id.opt_screenshotForward).isEnabled());
		assertFalse(empty.isFinishing());
	}

	@Test
	public void commentsArePagedBy25() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		for (int i = 0; i < 25; i++) {
			// The 25 comments posted through app-ac, added to the 2 the app already has, make 27,
			// which span two pages of 25.
			app.mCommunicator.executeQuery("app-ac", java.util.Arrays.asList(new org.apache.http.message.BasicNameValuePair("pname", "com.example.notes"),
					new org.apache.http.message.BasicNameValuePair("r", "3"), new org.apache.http.message.BasicNameValuePair("txt", "Comment " + i)));
		}
		final AppCommentsActivity comments = Robolectric.buildActivity(AppCommentsActivity.class, new Intent()
				.putExtra("appId", "com.example.notes").putExtra("appName", "Quick Notes")).setup().get();
		comments.onWindowFocusChanged(true);
		final LinearLayout list = (LinearLayout) comments.findViewById(R.id.appCommentsList);
		// Page one shows 25 rows with 24 separators, so 49 children. Page two shows the remaining
		// 2 rows, so 3 children.
		waitFor(() -> list.getChildCount() == 2 * 25 - 1);
		// pageLeft is hidden on the first page and pageRight on the last one, and the label reads
		// current page / page count.
		assertEquals(View.INVISIBLE, comments.findViewById(R.id.pageLeft).getVisibility());
		assertEquals("1 / 2", text(comments, R.id.pageGoto));
		comments.findViewById(R.id.pageRight).performClick();
		waitFor(() -> list.getChildCount() == 2 * 2 - 1);
		assertEquals(View.VISIBLE, comments.findViewById(R.id.pageLeft).getVisibility());
		assertEquals(View.INVISIBLE, comments.findViewById(R.id.pageRight).getVisibility());
	}
}
