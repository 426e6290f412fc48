/*
 * Robolectric tests of the account statement, the preferences dialog, and the storage and
 * notification settings, run against the inherited server. Each test starts the app and opens a
 * screen through a menu item or a tab. It uses waitFor for conditions that depend on loads
 * finishing. ShadowLooper.idleMainLooper runs the main-thread work posted by a dialog button
 * before the state is checked.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.renberel.app.activities.BillingActivity;
import de.renberel.app.activities.BillingMonthActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.appcenter.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class AccountTest extends AppTestBase {

	/**
	 * Builds the statement activity from the intent the menu click started, since Robolectric
	 * records started activities instead of launching them.
	 */
	private BillingActivity statement() {
		final MainActivity main = startApp();
		shadowOf(main).clickMenuItem(300);
		final BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		billing.onWindowFocusChanged(true);
		return billing;
	}

	/**
	 * Fills the latest dialog's email and password fields, presses its positive button, and idles
	 * the main looper so the work posted by the click runs.
	 */
	private static void logIn(String password) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.accountDataEmail)).setText("tester@example.org");
		((EditText) dialog.findViewById(R.id.accountDataPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void statementAsksForTheLoginRefusesAWrongOneAndRepeatsWithTheRightOne() throws Exception {
		final BillingActivity billing = statement();
		// Waits until the login dialog, recognised by its ad_intro view, is shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ad_intro) != null);
		logIn("wrong");
		// A wrong password keeps a login dialog open, now showing the unauthorized message as its
		// intro.
		waitFor(() -> billing.getString(R.string.unauthorized_msg).equals(
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ad_intro)).getText().toString()));
		logIn("secret");
		final LinearLayout months = (LinearLayout) billing.findViewById(R.id.billingMonthList);
		// With the right password the month list reaches five children, and clicking the second
		// one starts the month screen.
		waitFor(() -> months.getChildCount() == 5);
		months.getChildAt(1).performClick();
		final Intent monthIntent = shadowOf(billing).getNextStartedActivity();
		final BillingMonthActivity month = Robolectric.buildActivity(BillingMonthActivity.class, monthIntent).setup().get();
		month.onWindowFocusChanged(true);
		final LinearLayout bookings = (LinearLayout) month.findViewById(R.id.billingMonthDetailTable);
		waitFor(() -> bookings.getChildCount() == 3);
		// The month screen shows three booking rows and a starting balance formatted with two
		// decimals and the currency code.
		assertEquals("5.00 EUR", ((TextView) month.findViewById(R.id.billingMonthBalanceStartValue)).getText().toString());
	}

	@Test
	public void noStatementYetShowsItsText() throws Exception {
		// An account without a statement, with its login stored beforehand, makes the statement
		// screen show its empty text.
		server.setNewAccount();
		app.mAccountPrefs.update("tester@example.org", "secret", true);
		final BillingActivity billing = statement();
		waitFor(() -> billing.findViewById(R.id.billingEmptyText2).getVisibility() == View.VISIBLE);
	}

	@Test
	public void preferencesSaveAndTakeEffect() throws Exception {
		final MainActivity main = startApp();
		// Visiting tabs 1 and 2 loads the blog teasers once, which is the baseline for counting
		// the reload after the language change.
		main.mNavView.setSelection(1);
		main.mNavView.setSelection(2);
		waitFor(() -> server.requests().contains("blog-teasers"));
		shadowOf(main).clickMenuItem(100);
		final AlertDialog prefs = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) prefs.findViewById(R.id.confirmQuit)).setChecked(false);
		((CheckBox) prefs.findViewById(R.id.darkSkin)).setChecked(true);
		((Spinner) prefs.findViewById(R.id.languageSpinner)).setSelection(1);
		((Spinner) prefs.findViewById(R.id.startTabSpinner)).setSelection(4);
		// The spinner positions map to the values asserted below: language position 1 to "de" and
		// start tab position 4 to "last".
		prefs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(app.mPreferences.mConfirmQuit);
		assertEquals("de", app.mPreferences.mLanguage);
		assertEquals("last", app.mPreferences.mStartController);
		assertTrue(app.getSharedPreferences("Preferences", 0).getBoolean("dsjc", false));
		// the blog tab reloads for the new language
		waitFor(() -> server.requests().stream().filter(r -> r.equals("blog-teasers")).count() == 2);
		// the closed cursors of the old language are no longer requeried when the screen comes back
		assertTrue(shadowOf(main).getManagedCursors().stream().noneMatch(android.database.Cursor::isClosed));
	}

	@Test
	public void storageAndNotificationSettingsSave() {
		final MainActivity main = startApp();
		shadowOf(main).clickMenuItem(100);
		final AlertDialog prefs = ShadowAlertDialog.getLatestAlertDialog();
		prefs.findViewById(R.id.storageSettingsButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.storageBlogEntriesSpinner)).setSelection(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Position 0 of the blog entries spinner stands for 10 entries.
		assertEquals(10, app.mStorageSettings.mBlogEntriesNum);

		prefs.findViewById(R.id.editNotificationsButton).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.backgroundUpdateCheckIntervalSpinner)).setSelection(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Position 0 of the interval spinner is 3,600,000 ms, one hour, and saving also
		// reschedules the repeating alarm with that interval.
		assertEquals(3600000L, app.mPreferences.mBackgroundUpdateCheckInterval);
		final android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		assertEquals(3600000L, shadowOf(alarms).getNextScheduledAlarm().interval);
	}
}
