/*
 * Tests the apps tab of MainActivity: top apps, categories, search, and the My Apps list with its
 * sync requests, context menus and bulk actions. Rows are found by the type of their tag through
 * tagged, because list rows carry their AppVO, or for categories an Object[], as the tag. install
 * adds a package with a launcher activity to Robolectric's package manager. Tests switch sub tabs
 * through SubNavView, wait on server-driven content with waitFor, and check the server's recorded
 * request names. myAppsLoggedIn sets up a logged-in account with two installed apps and waits for
 * three rows.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.AppsCategoryActivity;
import de.renberel.app.activities.AppsSearchResultActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.views.SubNavView;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class AppsTabTest extends AppTestBase {

	/** The views below root whose tag is of the given type, in layout order. */
	static List<View> tagged(View root, Class<?> type) {
		final List<View> result = new ArrayList<View>();
		if (type.isInstance(root.getTag()))
			result.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				result.addAll(tagged(((ViewGroup) root).getChildAt(i), type));
		}
		return result;
	}

	/**
	 * Registers the package with the given version code, plus an activity named packageName +
	 * ".Main" with a MAIN/LAUNCHER filter, so queries for the package's launcher activity resolve.
	 */
	static void install(String packageName, int versionCode) {
		final PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		final org.robolectric.shadows.ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		final android.content.ComponentName launcher = new android.content.ComponentName(packageName, packageName + ".Main");
		// If the package is installed again in the same test, the activity is not added a second
		// time.
		pm.addActivityIfNotPresent(launcher);
		final android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	private static SubNavView subNav(MainActivity main) {
		return (SubNavView) main.findViewById(R.id.appsSubNav);
	}

	@Test
	public void topAppsLeaveOutInstalledAppsAndOpenTheDetails() throws Exception {
		final MainActivity main = startApp();
		final View top = main.findViewById(R.id.frameAppsStoreScroller);
		// More than one row is needed so that losing one row can be seen.
		waitFor(() -> tagged(top, AppVO.class).size() > 1);
		final int shown = tagged(top, AppVO.class).size();
		install("com.example.chess", 12);
		// After the added-package broadcast, the installed chess app leaves the list, so the count
		// falls by exactly one.
		main.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.chess")));
		waitFor(() -> tagged(top, AppVO.class).size() == shown - 1);
		tagged(top, AppVO.class).get(0).performClick();
		final Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void topAppsOffersShowPopupsAndJumpToMyApps() throws Exception {
		server.setSendOffers(true);
		final MainActivity main = startApp();
		waitFor(() -> main.findViewById(R.id.frameAppsMyAppsScroller).getVisibility() == View.VISIBLE);
		// The offers arrive as several dialogs. The loop checks that one has the promo button and
		// another the partner button.
		waitFor(() -> ShadowDialog.getShownDialogs().size() >= 3);
		boolean promo = false, partner = false;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			promo |= d.findViewById(R.id.promoSubmitButton) != null;
			partner |= d.findViewById(R.id.partnerDialogOpenPageButton) != null;
		}
		assertTrue(promo && partner);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void categoriesOpenTheirPagedAppList() throws Exception {
		final MainActivity main = startApp();
		subNav(main).setSelection(1);
		final LinearLayout categories = (LinearLayout) main.findViewById(R.id.appsCategories);
		// Category rows carry an Object[] as their tag, with the category key at index 1.
		waitFor(() -> tagged(categories, Object[].class).size() > 3);
		View board = null;
		for (View v : tagged(categories, Object[].class)) {
			if ("BOARD".equals(((Object[]) v.getTag())[1]))
				board = v;
		}
		// board stays null if no row carries BOARD, and this click then throws.
		board.performClick();
		final Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AppsCategoryActivity.class.getName(), started.getComponent().getClassName());
		final AppsCategoryActivity list = Robolectric.buildActivity(AppsCategoryActivity.class, started).setup().get();
		list.onWindowFocusChanged(true);
		final View apps = list.findViewById(R.id.appsList);
		// The category screen lists the two apps the server gives for BOARD.
		waitFor(() -> tagged(apps, AppVO.class).size() == 2);
	}

	@Test
	public void searchChecksItsInputAndShowsResults() throws Exception {
		final MainActivity main = startApp();
		subNav(main).setSelection(2);
		final EditText text = (EditText) main.findViewById(R.id.appsSearchText);
		final View button = main.findViewById(R.id.appsSearchButton);
		// A blank input, a single letter and a phrase with a one-letter word are each refused with
		// an alert, and nothing is started.
		for (String input : new String[] {" ", "a", "chess a"}) {
			text.setText(input);
			button.performClick();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertNull(shadowOf(main).getNextStartedActivity());
		text.setText("chess master");
		button.performClick();
		final Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals("chess master", started.getStringExtra("st"));
		final AppsSearchResultActivity result = Robolectric.buildActivity(AppsSearchResultActivity.class, started).setup().get();
		result.onWindowFocusChanged(true);
		final View apps = result.findViewById(R.id.appsList);
		waitFor(() -> tagged(apps, AppVO.class).size() == 1);
	}

	@Test
	public void searchWordTheServerFindsTooShortGivesItsAlert() throws Exception {
		// Passing the query directly skips the search box's check, so it is the server that
		// rejects the one-letter word and the result screen shows its alert.
		final AppsSearchResultActivity result = Robolectric.buildActivity(AppsSearchResultActivity.class,
				new Intent().putExtra("st", "a chess")).setup().get();
		result.onWindowFocusChanged(true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void myAppsListsInstalledAppsAndAsksForTheAccount() throws Exception {
		install("com.example.notes", 1);
		final MainActivity main = startApp();
		subNav(main).setSelection(3);
		// Without an account, opening My Apps shows the account dialog first. The list still loads
		// the installed app and sends app-gus.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.accountDataEmail));
		final View myApps = main.findViewById(R.id.myAppsContainer);
		waitFor(() -> tagged(myApps, AppVO.class).size() == 1);
		assertTrue(server.requests().contains("app-gus"));
	}

	private MainActivity myAppsLoggedIn() throws Exception {
		app.mAccountPrefs.update("tester@example.org", "secret", true);
		install("com.example.notes", 1);
		install("com.example.weather", 1);
		final MainActivity main = startApp();
		subNav(main).setSelection(3);
		final View myApps = main.findViewById(R.id.myAppsContainer);
		// The three rows are the two installed apps plus com.example.puzzle, which comes from the
		// server.
		waitFor(() -> tagged(myApps, AppVO.class).size() == 3);
		return main;
	}

	/**
	 * A syncFlag of -1 matches a row of any flag. Returns null when no row matches.
	 */
	private static View row(MainActivity main, String appId, int syncFlag) {
		for (View v : tagged(main.findViewById(R.id.myAppsContainer), AppVO.class)) {
			final AppVO app = (AppVO) v.getTag();
			if (app.id.equals(appId) && (syncFlag == -1 || app.syncFlag == syncFlag))
				return v;
		}
		return null;
	}

	@Test
	public void syncRequestsSplitIntoInstallsAndUninstallsWithTheirCancelLabels() throws Exception {
		final MainActivity main = myAppsLoggedIn();
		assertNotNull("flag 17, not installed: to install", row(main, "com.example.puzzle", 17));
		assertNotNull("flag 16, installed: to uninstall", row(main, "com.example.notes", 16));
		assertNull("flag 1, installed: nothing to do", row(main, "com.example.weather", 1));
		// One menu is reused: it is cleared between calls so that item 0 belongs to the row just
		// passed in.
		final android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(main);
		main.onCreateContextMenu(menu, row(main, "com.example.puzzle", 17), null);
		assertEquals(main.getString(R.string.apps_myApps_cm_cancel_install), menu.getItem(0).getTitle().toString());
		menu.clear();
		main.onCreateContextMenu(menu, row(main, "com.example.notes", 16), null);
		assertEquals(main.getString(R.string.apps_myApps_cm_cancel_uninstall), menu.getItem(0).getTitle().toString());
	}

	@Test
	public void longPressCancelsAnUninstallAndOpensTheIgnoreDialogForAnInstalledApp() throws Exception {
		final MainActivity main = myAppsLoggedIn();
		assertTrue(row(main, "com.example.notes", 16).performLongClick());
		final ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(main.getString(R.string.apps_myApps_cm_cancel_uninstall), menu.getAdapter().getItem(0).toString());
		// Choosing cancel-uninstall sends app-sis, and its installed parameter is 1 because notes
		// is installed.
		shadowOf(menu).performItemClick(0);
		waitFor(() -> server.requests().contains("app-sis"));
		assertEquals("1", server.lastParams().get("installed"));

		assertTrue(row(main, "com.example.weather", -1).performLongClick());
		// Searches the whole dialog window for the checkbox, since it is not reachable by a known
		// id here.
		final List<View> boxes = all(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(boxes.stream().anyMatch(v -> v instanceof android.widget.CheckBox && main.getString(R.string.apps_checkbox_ignore_app_updates)
				.equals(((android.widget.CheckBox) v).getText().toString())));
	}

	@Test
	public void updateAllLeavesOutIgnoredUpdates() throws Exception {
		// The ignore flag is set before MainActivity starts, so the list is built with it in
		// place.
		app.mPreferences.setAppUpdateIgnored("com.example.notes", true);
		final MainActivity main = myAppsLoggedIn();
		View updateAll = null;
		for (View v : AppsTabTest.<View>all(main.findViewById(R.id.myAppsContainer))) {
			if (v instanceof android.widget.Button && main.getString(R.string.apps_myApps_updateAll).equals(((android.widget.Button) v).getText().toString()))
				updateAll = v;
		}
		updateAll.performClick();
		final List<String> downloads = new ArrayList<String>();
		// Drains the queue of started services and counts only those that carry an AppVO. Notes is
		// ignored and puzzle is not installed, so only weather is downloaded.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.hasExtra("app"))
				downloads.add(((AppVO) started.getSerializableExtra("app")).id);
		}
		assertEquals(java.util.Arrays.asList("com.example.weather"), downloads);
	}

	@Test
	public void cancelAllInstallsDropsTheInstallRequests() throws Exception {
		final MainActivity main = myAppsLoggedIn();
		final android.view.Menu menu = new org.robolectric.fakes.RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		// Item 400 is visible here because puzzle has a pending install request.
		assertTrue(menu.findItem(400).isVisible());
		main.onOptionsItemSelected(menu.findItem(400));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> server.requests().contains("app-sis"));
		// The dialog stays open while app-sis is in flight and closes once it is done.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		main.mAppsController.reloadContent();
		// Waiting for an app-gus after the app-sis makes sure the reloaded list reflects the state
		// after the cancel. The uninstall request for notes is left as it was.
		waitFor(() -> row(main, "com.example.puzzle", 17) == null && server.requests().lastIndexOf("app-gus") > server.requests().indexOf("app-sis"));
		assertNotNull(row(main, "com.example.notes", 16));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> all(View root) {
		final List<T> result = new ArrayList<T>();
		result.add((T) root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				result.addAll(AppsTabTest.<T>all(((ViewGroup) root).getChildAt(i)));
		}
		return result;
	}
}
