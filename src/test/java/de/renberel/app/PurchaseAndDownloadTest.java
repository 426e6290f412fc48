/*
 * Covers buying and installing apps. appFromServer fetches an app's data through
 * app.mCommunicator, buy opens its app screen and presses Buy, and the tests then follow the
 * purchase screen, the payment wizard, InstallationService, the failure notifications and the
 * update alarm. State is shared through the test server, the app's preferences and the
 * installationService instance, whose queue the cancel test locks to hold downloads where they
 * are. Results are read from what the Robolectric shadows record: started intents, result codes,
 * notifications and scheduled alarms.
 */
package de.renberel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.AppPermissionsActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.activities.PaymentMethodActivity;
import de.renberel.app.services.InstallationService;
import de.renberel.app.services.UpdateCheckService;
import de.renberel.app.util.BootCompletedBroadcastReceiver;
import de.renberel.app.util.IOUtils;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseAndDownloadTest extends AppTestBase {

	/**
	 * The app's data comes from one "app-gai" query with the package name as "pname"; both the
	 * AppVO and its extended info are filled from that same JSON.
	 */
	private AppVO appFromServer(String id) throws Exception {
		final JSONObject json = app.mCommunicator.executeQuery("app-gai", java.util.Collections.singletonList(
				new org.apache.http.message.BasicNameValuePair("pname", id)));
		final AppVO vo = new AppVO(json);
		vo.loadExtendedInfo(json);
		return vo;
	}

	/** The purchase screen as the app screen's Buy button opens it. */
	private AppPermissionsActivity buy(AppVO vo) throws Exception {
		// The account is stored with false as its third argument; the button must read Buy, so the
		// app given is paid and not yet bought by this account.
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		final AppActivity screen = Robolectric.buildActivity(AppActivity.class, AppActivity.getStartIntent(app, vo, "Back", null)).setup().get();
		final Button button = (Button) screen.findViewById(R.id.appInstallButton);
		assertEquals(screen.getString(R.string.app_button_buy), button.getText().toString());
		button.performClick();
		return Robolectric.buildActivity(AppPermissionsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
	}

	/**
	 * Tests wait on this label to learn which state the purchase screen has reached.
	 */
	private static String okButton(Activity a) {
		return ((Button) a.findViewById(R.id.appInstallOkButton)).getText().toString();
	}

	/** The payment wizard as a purchase without a payment method opens it. */
	private Intent wizardFromPurchase() throws Exception {
		// The chess app bought without a payment method turns the OK button into the
		// billing-info-missing label and shows an alert whose positive button leads to the wizard.
		final AppPermissionsActivity purchase = buy(appFromServer("com.example.chess"));
		waitFor(() -> okButton(purchase).equals(purchase.getString(R.string.installApp_billingInfoMissing_button)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's pending work lets the click's follow-up start its activity
		// before the intents are read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent wizard;
		// Other activities may be recorded before the wizard; the loop skips them until it reaches
		// the PaymentMethodActivity intent.
		do {
			wizard = shadowOf(purchase).getNextStartedActivity();
		} while (!wizard.getComponent().getClassName().equals(PaymentMethodActivity.class.getName()));
		return wizard;
	}

	@Test
	public void purchaseWithoutPaymentMethodLeadsToThePaymentWizard() throws Exception {
		// The wizard is given the currency "EUR" as "bcu", and the flow also sets
		// mHasBillingCurrency.
		assertEquals("EUR", wizardFromPurchase().getStringExtra("bcu"));
		assertTrue(app.mPreferences.mHasBillingCurrency);
	}

	@Test
	public void aNewAccountPicksItsCountryInThePaymentWizard() throws Exception {
		// With a new account the wizard shows three countries, Germany first.
		server.setNewAccount();
		final PaymentMethodActivity wizard = Robolectric.buildActivity(PaymentMethodActivity.class, wizardFromPurchase()).setup().get();
		final android.widget.Spinner countries = (android.widget.Spinner) wizard.findViewById(R.id.countrySpinner);
		assertEquals(3, countries.getAdapter().getCount());
		assertEquals("Germany", countries.getAdapter().getItem(0));
	}

	@Test
	public void anAccountAbleToPayIsToldOfAChangedPriceAndAcceptsANonRefundablePurchase() throws Exception {
		// An account able to pay goes straight to the buy state instead of the wizard.
		server.setAbleToPay(true);
		final AppVO stale = appFromServer("com.example.puzzle");
		// The stale price 490000 differs from the server's 990000, so the alert names the old
		// price first and the new one second, both formatted in EUR.
		stale.priceMicros = 490000;
		final AppPermissionsActivity puzzle = buy(stale);
		waitFor(() -> okButton(puzzle).equals(puzzle.getString(R.string.installApp_buy)));
		assertEquals(puzzle.getString(R.string.installApp_purchase_priceChanged, IOUtils.printAmountInCurrency(490000, "EUR"),
				IOUtils.printAmountInCurrency(990000, "EUR")), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Pressing OK buys the app: the screen finishes with RESULT_OK and the returned AppVO is
		// marked purchased.
		puzzle.findViewById(R.id.appInstallOkButton).performClick();
		waitFor(puzzle::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(puzzle).getResultCode());
		assertTrue(((AppVO) shadowOf(puzzle).getResultIntent().getSerializableExtra("app")).purchased);

		// INTERNET is a normal permission with a flag bit, so it gives no warning
		final android.content.pm.PermissionInfo internet = new android.content.pm.PermissionInfo();
		internet.name = "android.permission.INTERNET";
		internet.protectionLevel = android.content.pm.PermissionInfo.PROTECTION_NORMAL | android.content.pm.PermissionInfo.PROTECTION_FLAG_INSTANT;
		// The purchase screen looks permissions up in the package manager, so registering INTERNET
		// here decides how it is classed.
		shadowOf(app.getPackageManager()).addPermissionInfo(internet);
		final AppPermissionsActivity chess = buy(appFromServer("com.example.chess"));
		waitFor(() -> okButton(chess).equals(chess.getString(R.string.installApp_buy)));
		assertEquals(chess.getString(R.string.installApp_permissionsIntro_noWarnings),
				((TextView) chess.findViewById(R.id.installApp_warnPermissions_intro)).getText().toString());
		chess.findViewById(R.id.appInstallOkButton).performClick();
		// Buying chess asks first to confirm a non-refundable purchase; accepting it sends "nrpa"
		// as "1" with the request.
		waitFor(() -> chess.getString(R.string.installApp_purchase_nrp_message).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(chess::isFinishing);
		assertEquals("1", server.lastParams().get("nrpa"));
	}

	/**
	 * Builds the wizard directly with its extras: country DE, currency EUR and the methods
	 * "cc;voucher" split by semicolons, so only those options are offered; choosing the voucher
	 * and pressing next shows the voucher page.
	 */
	private PaymentMethodActivity voucherPage() {
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		final Intent intent = new Intent(app, PaymentMethodActivity.class).putExtra("bco", "DE").putExtra("bcu", "EUR")
				.putExtra("apm", "cc;voucher").putExtra("abm", 0L).putExtra("appId", "com.example.chess");
		final PaymentMethodActivity wizard = Robolectric.buildActivity(PaymentMethodActivity.class, intent).setup().get();
		assertEquals(View.GONE, wizard.findViewById(R.id.spm_paypal_pre).getVisibility());
		assertEquals("the voucher follows its own method", View.VISIBLE, wizard.findViewById(R.id.spm_voucher).getVisibility());
		((RadioButton) wizard.findViewById(R.id.spm_voucher)).setChecked(true);
		wizard.findViewById(R.id.nextButton).performClick();
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.payment_page_voucher).getVisibility());
		return wizard;
	}

	@Test
	public void voucherIsRefusedByTheStandIn() throws Exception {
		// The server doesn't know "FREE10" here, so the result page's message contains
		// INVALID_CODE.
		final PaymentMethodActivity wizard = voucherPage();
		((EditText) wizard.findViewById(R.id.spm_voucher_code)).setText("FREE10");
		wizard.findViewById(R.id.nextButton).performClick();
		final TextView message = (TextView) wizard.findViewById(R.id.spm_result_successMsg);
		waitFor(() -> wizard.findViewById(R.id.payment_page_result).getVisibility() == View.VISIBLE);
		assertTrue(message.getText().toString().contains("INVALID_CODE"));
	}

	@Test
	public void aValidVoucherShowsTheNewBalance() throws Exception {
		// The voucher is registered with 10000000, while the success text below must show 8500000
		// in EUR.
		server.addValidVoucher("FREE10", 10000000L);
		final PaymentMethodActivity wizard = voucherPage();
		// typed without key events, as a soft keyboard does
		((EditText) wizard.findViewById(R.id.spm_voucher_code)).setText("FREE10");
		// Asserting before the click shows that setText alone enables the next button.
		assertTrue(wizard.findViewById(R.id.nextButton).isEnabled());
		wizard.findViewById(R.id.nextButton).performClick();
		final TextView message = (TextView) wizard.findViewById(R.id.spm_result_successMsg);
		waitFor(() -> wizard.findViewById(R.id.payment_page_result).getVisibility() == View.VISIBLE);
		assertEquals(wizard.getString(R.string.spm_voucher_success, de.renberel.app.util.IOUtils.printAmountInCurrency(8500000, "EUR")),
				message.getText().toString());
	}

	@Test
	public void aFreeAppIsDownloadedAndHandedToTheInstaller() throws Exception {
		final AppVO notes = appFromServer("com.example.notes");
		// Runs the service with the app as its "app" extra; the wait ends once an ACTION_VIEW
		// intent is recorded.
		Robolectric.buildService(InstallationService.class,
				new Intent(app, InstallationService.class).putExtra("app", notes)).create().startCommand(0, 1);
		waitFor(() -> {
			final Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		final Intent installer = shadowOf(app).getNextStartedActivity();
		// The installer gets the package-archive MIME type, and the 2048-byte download is kept in
		// the app's files as "<id>.apk".
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(2048, app.getFileStreamPath("com.example.notes.apk").length());

		// once the app is installed, its update is downloaded anew rather than the kept file handed on
		AppsTabTest.install("com.example.notes", 1);
		// With version 1 installed, the second run downloads again: two "app-gdu" requests in all.
		installationService.onStart(new Intent(app, InstallationService.class).putExtra("app", notes), 0);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(2, server.requests().stream().filter("app-gdu"::equals).count());
		// a sticky restart brings no intent
		installationService.onStartCommand(null, 0, 2);
	}

	@Test
	public void unpurchasedPaidAppsFailAndEachNotificationOpensItsOwnApp() throws Exception {
		// Each paid app is started through AppActivity; started services are drained until the one
		// carrying "app", which is then run on the shared installationService.
		app.mAccountPrefs.update("tester@example.org", "secret", false);
		for (String id : new String[] {"com.example.chess", "com.example.puzzle"}) {
			AppActivity.startDownloadAndInstallation(app, app, appFromServer(id));
			Intent started;
			while (!(started = shadowOf(app).getNextStartedService()).hasExtra("app"));
			installationService.onStart(started, 0);
		}
		final NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Each pair is an id and its title; the failure notification is found by its ticker, and
		// its content intent must carry that same app, so the two notifications don't share one
		// intent.
		for (String[] failed : new String[][] {{"com.example.chess", "Chess Master"}, {"com.example.puzzle", "Tile Puzzle"}}) {
			final String ticker = app.getString(R.string.installApp_notification_error_ticker, failed[1]);
			waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.tickerText).equals(ticker)));
			final android.app.Notification n = shadowOf(nm).getAllNotifications().stream()
					.filter(m -> String.valueOf(m.tickerText).equals(ticker)).findFirst().get();
			assertEquals(failed[0], ((AppVO) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("app")).id);
		}
	}

	@Test
	public void cancellingAWaitingDownloadGivesItsScreenTheInstallButtonBack() throws Exception {
		final AppVO[] apps = {appFromServer("com.example.notes"), appFromServer("com.example.chess"),
				appFromServer("com.example.puzzle"), appFromServer("com.example.weather")};
		// the first install, cancelled after its thread started and before it prepared, leaves the queue
		synchronized (org.robolectric.util.ReflectionHelpers.getField(app, "mReferrers")) {
			installationService.onStart(new Intent(app, InstallationService.class).putExtra("app", apps[0]), 0);
			installationService.cancelDownload(apps[0].id);
		}
		// The cancelled install must leave the queue empty before the four are queued.
		waitFor(() -> installationService.getQueue().isEmpty());
		// While the test holds the queue, the three running installs can't end and start the fourth.
		synchronized (installationService.getQueue()) {
			// All four apps are queued, so the fourth is left waiting, and its screen shows the
			// waiting status with a Cancel button.
			for (AppVO vo : apps)
				installationService.onStart(new Intent(app, InstallationService.class).putExtra("app", vo), 0);
			final AppActivity screen = Robolectric.buildActivity(AppActivity.class, AppActivity.getStartIntent(app, apps[3], "Back", null)).setup().get();
			final Button button = (Button) screen.findViewById(R.id.appInstallButton);
			waitFor(() -> screen.getString(R.string.installApp_status_waiting).equals(((TextView) screen.findViewById(R.id.progressText)).getText().toString()));
			assertEquals(screen.getString(R.string.app_button_cancel), button.getText().toString());
			// Cancel brings back the Install label while the lock is still held, so the change
			// doesn't depend on any running install ending.
			button.performClick();
			waitFor(() -> screen.getString(R.string.app_button_install).equals(button.getText().toString()));
		}
		// Once the lock is released, the three running installs finish and the queue empties.
		waitFor(() -> installationService.getQueue().isEmpty());
	}

	@Test
	public void updateCheckRaisesTheUpdatesNotificationFromItsAlarm() throws Exception {
		// Version 1 of the weather app is installed, so the check has an update to report.
		AppsTabTest.install("com.example.weather", 1);
		BootCompletedBroadcastReceiver.setupAlarm(app);
		final AlarmManager alarms = (AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		// The alarm's PendingIntent must target UpdateCheckService; the test then runs that
		// service with the same intent.
		final Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(UpdateCheckService.class.getName(), alarm.getComponent().getClassName());
		Robolectric.buildService(UpdateCheckService.class, alarm).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(999998) != null);
		final Intent open = shadowOf(shadowOf(nm).getNotification(999998).contentIntent).getSavedIntent();
		// Notification 999998 opens the main screen with the show-my-apps extra set.
		assertTrue(open.getBooleanExtra(MainActivity.INTENT_KEY_SHOW_MY_APPS, false));
	}
}
