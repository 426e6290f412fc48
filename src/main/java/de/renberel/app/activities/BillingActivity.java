/*
 * Shows the account balance and a newest-first list of billing months; tapping a month opens
 * BillingMonthActivity for it. On the first window focus an AppBillingUpdater runs on
 * Controller.THREAD_POOL, stores the parsed AccountStatement in mAccountStatement and posts
 * UPDATE_VIEW to mHandler. updateView then redraws under updateLock, showing either the balance
 * and months or the empty text when no statement is set. An unauthorized reply posts an
 * account-login task, and repeatRequest restarts the same fetch.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.IOUtils;
import de.renberel.app.views.LinearLayoutWithStatusBG;
import de.renberel.app.vo.AccountStatement;
import de.renberel.appcenter.R;

import org.json.JSONObject;

public class BillingActivity extends Activity implements Updateable, Repeatable,
		View.OnClickListener {

	/**
	 * String resources for months indexed 0..11, matching the month part of the year*100 + (month
	 * - 1) encoding.
	 */
	private static final int[] MONTH_RES_IDS = { R.string.month1l,
			R.string.month2l, R.string.month3l, R.string.month4l,
			R.string.month5l, R.string.month6l, R.string.month7l,
			R.string.month8l, R.string.month9l, R.string.month10l,
			R.string.month11l, R.string.month12l };
	private Button mButtonBack;

	private static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	protected ProgressViewController mProgressViewController;
	/**
	 * Serializes redraws so two updateView calls cannot rebuild the month list at the same time.
	 */
	protected Object updateLock = new Object();
	protected final Handler mHandler = new Handler();
	private boolean mFirstFocused = true;
	/**
	 * Set by the updater; null means no statement is available and the empty text is shown.
	 */
	protected AccountStatement mAccountStatement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = getApplication().getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		boolean darkSkin = settings
				.getBoolean("ds", false);
		boolean darkSkinJustChanged = settings.getBoolean(
				"dsjc", false);
		if (darkSkinJustChanged)
			darkSkin = !darkSkin;

		// A stored "theme_resid" overrides both themes; the skin only selects the fallback.
		// setTheme must come before setContentView to take effect.
		if (darkSkin)
			setTheme(settings.getInt("theme_resid",
					R.style.AppCenterDarkTheme));
		else
			setTheme(settings.getInt("theme_resid",
					R.style.AppCenterDefaultTheme));

		setContentView(R.layout.billing);

		mButtonBack = (Button) findViewById(R.id.backButton);

		mButtonBack.setOnClickListener(this);

		mProgressViewController = new ProgressViewController(this, mHandler,
				R.id.billingEmptyWaitIcon, R.id.billingEmptyText, -1);

		((RenbeRelApp) getApplication()).trackPageView("/billing/overview");
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Initial update only once
		if (hasFocus && mFirstFocused) {
			Controller.THREAD_POOL.execute(new AppBillingUpdater());
			mFirstFocused = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		((RenbeRelApp) getApplication()).trackPageView("/billing/overview");
	}

	/**
	 * Called on the main thread through MainThreadTaskRunner.UPDATE_VIEW after each fetch.
	 */
	public void updateView() {

		synchronized (updateLock) {
			updateViewInSync();
		}
	}

	@Override
	public void displayLastUpdate() {
		// Nothing to display
	}

	/**
	 * Runs a fresh fetch with a new updater.
	 */
	public void repeatRequest() {
		Controller.THREAD_POOL.execute(new AppBillingUpdater());
	}

	private void updateViewInSync() {
		// Cache IDs to views
		final View billingBalanceLayout = findViewById(R.id.billingBalanceLayout);
		final LinearLayout billingMonthsList = (LinearLayout) findViewById(R.id.billingMonthList);
		final View billingEmpty = findViewById(R.id.billingEmpty);
		final TextView billingEmptyText2 = (TextView) findViewById(R.id.billingEmptyText2);

		if (mAccountStatement != null) {
			// Display balance
			String balanceText = IOUtils.printAmountInCurrency(
					mAccountStatement.balance, mAccountStatement.currency);
			((TextView) findViewById(R.id.billingBalanceValue))
					.setText(balanceText);

			// Create months list
			int start = mAccountStatement.startMonth - 1
					+ mAccountStatement.startYear * 100;
			int end = mAccountStatement.endMonth - 1 + mAccountStatement.endYear
					* 100;

			// If end is below start the list holds only a single divider.
			fillBillingMonthsList(billingMonthsList, start, end);

			// Toggle views visibility
			billingBalanceLayout.setVisibility(View.VISIBLE);
			billingMonthsList.setVisibility(View.VISIBLE);
			billingEmpty.setVisibility(View.GONE);
			billingEmptyText2.setVisibility(View.GONE);
		} else {
			// Toggle views visibility
			billingBalanceLayout.setVisibility(View.GONE);
			billingMonthsList.setVisibility(View.GONE);
			billingEmpty.setVisibility(View.GONE);
			billingEmptyText2.setVisibility(View.VISIBLE);
		}
	}

	private void fillBillingMonthsList(LinearLayout billingMonthsList,
			int start, int end) {
		billingMonthsList.removeAllViews();
		// Months are encoded as year * 100 + (month - 1), newest first
		while (end >= start) {
			// The top divider
			IOUtils.addDivider(billingMonthsList, this, false);
			// Add the list item
			billingMonthsList.addView(createBillingMonth(end));

			// Stepping back from January (Y*100) subtracts 89, giving (Y-1)*100 + 11, December of
			// the previous year; any other month just subtracts 1.
			end -= ((end % 100 == 0) ? 89 : 1);
		}
		IOUtils.addDivider(billingMonthsList, this, false);
	}

	@SuppressWarnings("deprecation")
	private View createBillingMonth(int yearmonth) {
		// Get display settings
		final float scale = getResources().getDisplayMetrics().density;
		final int padding8 = (int) (8 * scale);
		final int padding12 = (int) (12 * scale);

		// The main layout of an item
		LinearLayout layoutItem = new LinearLayoutWithStatusBG(this);
		layoutItem.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
		layoutItem.setOrientation(LinearLayout.HORIZONTAL);
		// The encoded month is stored as a string tag and parsed back in onClick.
		layoutItem.setTag(String.valueOf(yearmonth));
		layoutItem.setOnClickListener(this);

		// Month text
		TextView monthText = new TextView(this);
		monthText.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
		// Label is "» <month name> <year>", with month name from MONTH_RES_IDS[yearmonth % 100]
		// and year from yearmonth / 100.
		monthText.setText("\u00bb " + getResources().getString(MONTH_RES_IDS[yearmonth % 100])
				+ " " + yearmonth / 100);
		monthText.setTextColor(getResources().getColor(
				R.color.forum_category_names_in_lists));
		monthText.setPadding(padding8, padding12, padding8, padding12);
		layoutItem.addView(monthText);

		return layoutItem;
	}

	public void onClick(View v) {
		if (v == mButtonBack) {
			finish();
		} else {
			int yearmonth = Integer.parseInt((String) v.getTag());
			Intent intent = new Intent(this, BillingMonthActivity.class);
			intent.putExtra(BillingMonthActivity.YEARMONTH,
					yearmonth);
			intent.putExtra(BillingMonthActivity.YEARMONTHSTRING,
					getResources().getString(MONTH_RES_IDS[yearmonth % 100]) + " " + yearmonth / 100);
			startActivityForResult(intent, 0);
		}
	}

	private class AppBillingUpdater extends AbsCommAsync {

		protected AppBillingUpdater() {
			super((RenbeRelApp) BillingActivity.this.getApplication(), BillingActivity.this.mHandler,
					BillingActivity.this.mProgressViewController, null);
		}

		@Override
		protected String createQueryForURL(String language) {
			// The same query is returned whatever the language.
			return "acc-get-fabc";
		}

		@Override
		protected void handleResult(final JSONObject data) throws Exception {
			mAccountStatement = new AccountStatement(data);
			// The statement is stored first, then the redraw is posted to the handler created with
			// the activity, so the view work runs on that thread.
			mHandler.post(new MainThreadTaskRunner(
					MainThreadTaskRunner.UPDATE_VIEW, BillingActivity.this));
		}

		@Override
		protected void handleUnauthorized() {
			RenbeRelApp renbeRelApp = ((RenbeRelApp) getApplication());
			mHandler.post(new MainThreadTaskRunner(
					renbeRelApp.mAccountPrefs, true, BillingActivity.this,
					BillingActivity.this));
		}

		@Override
		protected boolean handleError(int error) {
			boolean handled = true;
			switch (error) {
			// 204 (no content) clears the statement, so the redraw shows the empty text instead of
			// stale data.
			case 204:
				mAccountStatement = null;
				mHandler.post(new MainThreadTaskRunner(
						MainThreadTaskRunner.UPDATE_VIEW, BillingActivity.this));
				break;

			default:
				// Any other code falls back to the base class handling and its result.
				handled = super.handleError(error);
			}
			return handled;
		}
	}

}
