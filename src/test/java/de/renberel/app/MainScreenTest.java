/*
 * Checks the main screen's tabs, sub-tabs, options menu, context menu and start-up dialogs under
 * Robolectric. Most tests start the app, switch tabs with mNavView.setSelection or a SubNavView,
 * and wait for server-filled LinearLayouts before asserting which frames are visible. Menu items
 * are clicked by their numeric ids through the shadow activity, and dialogs are read with
 * ShadowDialog.getLatestDialog, so each assertion sees the dialog the step before it opened.
 * Settings such as mStartController, mShowFirstAppId and mPartnerId are set before the start they
 * are meant to affect.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.activities.BillingActivity;
import de.renberel.app.activities.ForumThreadActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.views.SubNavView;
import de.renberel.appcenter.R;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestBase {

	@Test
	public void startsOnTheAppsTabWithTopAppsFromTheServer() throws Exception {
		final MainActivity main = startApp();
		// With default settings the apps tab is the start tab.
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameApps).getVisibility());
		final LinearLayout rows = (LinearLayout) main.findViewById(R.id.appsRecommendations);
		waitFor(() -> rows.getChildCount() > 0);
		// The placeholder for an empty list is hidden once the server's rows are shown.
		assertEquals(View.GONE, main.findViewById(R.id.appsRecommendationsEmpty).getVisibility());
	}

	@Test
	public void startTabComesFromTheLastSelectionAndTheShowMyAppsExtra() throws Exception {
		// The start controller "last" makes the screen reopen the controller saved as last
		// selected, here the blog.
		app.mPreferences.mStartController = "last";
		app.mPreferences.setLastSelectedController("BlogController");
		MainActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameBlog).getVisibility());

		// A second screen built with the show-my-apps extra opens the apps tab and its my-apps
		// scroller, although the saved selection is still the blog.
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.INTENT_KEY_SHOW_MY_APPS, true)).setup().get();
		main.onWindowFocusChanged(true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameApps).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameAppsMyAppsScroller).getVisibility());
	}

	@Test
	public void forumTabListsThreadsAndAThreadShowsItsPosts() throws Exception {
		final MainActivity main = startApp();
		main.mNavView.setSelection(3);
		final LinearLayout threads = (LinearLayout) main.findViewById(R.id.forumThreads);
		waitFor(() -> threads.getChildCount() == 2);
		// The click only records the intent; the test builds ForumThreadActivity itself from it.
		threads.getChildAt(0).performClick();
		final Intent started = shadowOf(main).getNextStartedActivity();
		final ForumThreadActivity thread = Robolectric.buildActivity(ForumThreadActivity.class, started).setup().get();
		final LinearLayout posts = (LinearLayout) thread.findViewById(R.id.threadPosts);
		waitFor(() -> posts.getChildCount() > 0);
		assertTrue(thread.findViewById(R.id.threadBack).isEnabled());
		// The title is that of the first thread the server lists.
		assertEquals("Which note app?", ((TextView) thread.findViewById(R.id.threadTitle)).getText().toString());
	}

	@Test
	public void forumPageSurvivesRecreationAndThePagePickerLoadsAPage() throws Exception {
		// Two default threads plus 21 gives 23; with 20 rows on a page, page 1 shows 20 and page 2
		// the other 3, as the waits below expect.
		server.addThreads(21);
		// A controller is kept instead of using startApp, because recreate is called on it later.
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().onWindowFocusChanged(true);
		controller.get().mNavView.setSelection(3);
		waitFor(() -> ((LinearLayout) controller.get().findViewById(R.id.forumThreads)).getChildCount() == 20);
		// Menu item 220 moves the list from 20 rows to the 3 of the second page.
		shadowOf(controller.get()).clickMenuItem(220);
		waitFor(() -> ((LinearLayout) controller.get().findViewById(R.id.forumThreads)).getChildCount() == 3);

		// recreate runs the full save-and-restore cycle; the rows are asserted without a wait, so
		// the restored screen must show page 2 straight away.
		final MainActivity main = controller.recreate().get();
		main.onWindowFocusChanged(true);
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.forumThreads)).getChildCount());
		assertEquals("2 / 2", ((TextView) main.findViewById(R.id.pageGoto)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.pageLeft).getVisibility());
		// A RoboMenu goes through onCreateOptionsMenu and onPrepareOptionsMenu as the real menu
		// would, so item 210's visibility reflects page 2.
		final android.view.Menu options = new org.robolectric.fakes.RoboMenu(main);
		main.onCreateOptionsMenu(options);
		main.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(210).isVisible());

		// The page picker's context menu lists one item per page: 2 for 23 threads.
		final ContextMenu pages = new ContextMenuBuilder(main);
		main.onCreateContextMenu(pages, main.findViewById(R.id.pageGoto), null);
		assertEquals(2, pages.size());
		// The first item returns true and reloads page 1, with its 20 rows and "1 / 2".
		assertTrue(main.onContextItemSelected(pages.getItem(0)));
		waitFor(() -> ((LinearLayout) main.findViewById(R.id.forumThreads)).getChildCount() == 20);
		assertEquals("1 / 2", ((TextView) main.findViewById(R.id.pageGoto)).getText().toString());
	}

	@Test
	public void allPostsReadShowsItsDialogAndReloadsTheThreads() throws Exception {
		final MainActivity main = startApp();
		main.mNavView.setSelection(3);
		final LinearLayout threads = (LinearLayout) main.findViewById(R.id.forumThreads);
		waitFor(() -> threads.getChildCount() == 2);
		// Menu item 80 is handled and shows a dialog.
		assertTrue(shadowOf(main).clickMenuItem(80));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// indexOf gives -1 when "forum-all-read" is missing, which any forum-threads request would
		// pass, so contains is checked as well; together they require a threads reload after the
		// all-read request.
		waitFor(() -> server.requests().lastIndexOf("forum-threads") > server.requests().indexOf("forum-all-read")
				&& server.requests().contains("forum-all-read"));
	}

	@Test
	public void subTabsSwitchTheirFrames() {
		final MainActivity main = startApp();
		final SubNavView subNav = (SubNavView) main.findViewById(R.id.appsSubNav);
		// The second child of the sub-nav shows the categories frame and hides the store frame.
		subNav.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameAppsCategoriesScroller).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.frameAppsStoreScroller).getVisibility());
		// goBack returns true while a sub-tab other than the first is shown, and brings back the
		// store frame.
		assertTrue(subNav.goBack());
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameAppsStoreScroller).getVisibility());
	}

	@Test
	public void menuOpensPreferencesAndTheAccountStatement() {
		final MainActivity main = startApp();
		// Menu item 100 opens the preferences dialog; item 300 then starts BillingActivity.
		shadowOf(main).clickMenuItem(100);
		final Dialog prefs = ShadowDialog.getLatestDialog();
		assertNotNull(prefs.findViewById(R.id.languageSpinner));
		shadowOf(main).clickMenuItem(300);
		assertEquals(BillingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeQuitting() {
		final MainActivity main = startApp();
		// Back pressed on the main screen opens a quit dialog, which holds the don't-ask-again
		// control.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		final AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(quit.findViewById(R.id.dontAskAgain));
	}

	@Test
	public void secondStartAsksForTheNotificationSettings() {
		// The first start shows no dialog; only the second start in the same test shows the
		// notification settings pop-up.
		startApp();
		assertNull(ShadowDialog.getLatestDialog());
		startApp();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.aotwPopUp));
	}

	@Test
	public void startOpensTheFirstAppAndAsksAForcedPartnerToLogIn() {
		// Both fields are set before startApp: the start opens the screen of the given app id and
		// shows the login dialog, found by its email field.
		app.mShowFirstAppId = "com.example.notes";
		app.mPartnerId = "partner1";
		final MainActivity main = startApp();
		final Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.notes", started.getStringExtra("appId"));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.accountDataEmail));
	}
}
