/*
 * Shows one month's account statement. onCreate applies the saved theme, reads the month from the
 * intent and sets up the screen. The first time the window gains focus, a background task on the
 * shared thread pool requests that month from the server. The task's handleResult fills the detail
 * list and the start and end balances, then posts a MainThreadTaskRunner with UPDATE_VIEW to the
 * main-thread Handler. updateView, under updateLock, shows either the empty placeholder (while the
 * list is still null) or a freshly rebuilt detail table.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.IOUtils;
import de.renberel.app.vo.AccountStatementMonthDetail;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class BillingMonthActivity extends Activity implements Updateable {
	/**
	 * Intent extra holding an Integer of the form year * 100 + month; createQueryForURL splits it
	 * again with / 100 and % 100.
	 */
	public static final String YEARMONTH = "yearmonth";
	public static final String YEARMONTHSTRING = "yearmonth_str";

	private static final ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Weight 1 lets the details column take all spare width, which pushes the balance-change text
	 * to the right end of the row.
	 */
	private static final ViewGroup.LayoutParams WRAP_CONTENT_1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
	private static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	protected int yearmonth;
	protected Object updateLock = new Object();
	protected final Handler mHandler = new Handler();
	protected ProgressViewController mProgressViewController;
	/**
	 * Cleared after the first focus gain, so later focus changes do not start another fetch.
	 */
	private boolean mFirstFocused = true;
	/**
	 * Null until the server answer has been parsed; updateViewInSync treats null as "show the
	 * empty placeholder". The worker thread writes it and the main thread reads it.
	 */
	ArrayList<AccountStatementMonthDetail> mBillingDetails;
	String startBalance, endBalance;
	LinearLayout monthDetailsTable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getApplication().getSharedPreferences("Preferences",MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds",false);
		// When "dsjc" is set, the stored "ds" choice is inverted. A stored "theme_resid" overrides
		// either default style.
		boolean skinJustChanged = settings.getBoolean("dsjc",false);

		if(skinJustChanged)
			darkSkin = !darkSkin;
		if(darkSkin)
			setTheme(settings.getInt("theme_resid",R.style.AppCenterDarkTheme));
		else
			setTheme(settings.getInt("theme_resid",R.style.AppCenterDefaultTheme));

        setContentView(R.layout.billing_month);
        monthDetailsTable = (LinearLayout)findViewById(R.id.billingMonthDetailTable);

        Bundle extras = getIntent().getExtras();
		// The starting intent must carry YEARMONTH as an Integer; unboxing a missing value fails
		// here.
		yearmonth = (Integer) extras.get(YEARMONTH);

		// Create the 'Back' button functionality
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BillingMonthActivity.this.finish();
			}
		});

		// Display the page heading
		((TextView) findViewById(R.id.billingMonth_heading)).setText(extras
				.getString(YEARMONTHSTRING));

		mProgressViewController = new ProgressViewController(this, mHandler,
				R.id.billingMonthEmptyWaitIcon,
				R.id.billingMonthEmptyText, -1);

		((RenbeRelApp) getApplication()).trackPageView("/billing/month/" + yearmonth);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Loading starts on the first focus gain rather than in onCreate, and only once per
		// instance.
		if(hasFocus && mFirstFocused) {
			Controller.THREAD_POOL.execute(new AppBillingMonthUpdater());
			mFirstFocused = false;
		}
	}

	@Override
	public void displayLastUpdate() {
		// The last update isn't displayed on this screen
	}

	public void updateView() {
		// Holding updateLock makes overlapping calls rebuild the table one after the other.
		synchronized(updateLock) {
			updateViewInSync();
		}
	}

	private void updateViewInSync() {
		LinearLayout balanceStartVals = (LinearLayout) findViewById(R.id.billingMonthStartBalanceLayout);
		LinearLayout balanceEndVals = (LinearLayout) findViewById(R.id.billingMonthEndBalanceLayout);

		if (mBillingDetails == null) {
			// Empty table
			findViewById(R.id.billingMonthEmpty).setVisibility(View.VISIBLE);
			monthDetailsTable.setVisibility(View.GONE);
			balanceStartVals.setVisibility(View.GONE);
			balanceEndVals.setVisibility(View.GONE);
		} else {
			// Fill table with values
			((TextView) balanceStartVals.findViewById(R.id.billingMonthBalanceStartValue)).setText(this.startBalance);
			((TextView) balanceEndVals.findViewById(R.id.billingMonthBalanceEndValue)).setText(this.endBalance);
			// Old rows are removed first, so a second update replaces the table instead of
			// appending to it.
			monthDetailsTable.removeAllViews();
			fillMonthDetailList();
			findViewById(R.id.billingMonthEmpty).setVisibility(View.GONE);
			monthDetailsTable.setVisibility(View.VISIBLE);
			balanceStartVals.setVisibility(View.VISIBLE);
			balanceEndVals.setVisibility(View.VISIBLE);
		}
	}

	private void fillMonthDetailList() {
		final float scale = getResources().getDisplayMetrics().density;
		// Converts density-independent sizes to pixels, e.g. density 1.5 gives 12 and 18 pixels.
		final int paddingSmallPixels = (int) (8 * scale); // pixel
		final int paddingLargePixels = (int) (12 * scale); // pixel

		final DateFormat df = android.text.format.DateFormat.getDateFormat(this);
		final DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);

		// Retrieve colors
		final int forumCategoryNamesInLists = getResources()
				.getColor(R.color.forum_category_names_in_lists);
		final int red = getResources().getColor(R.color.red);

		for(int i=0; i<mBillingDetails.size(); i++) {
			// Each entry gets a divider above it and one more follows the loop, so n entries
			// produce n + 1 dividers.
			IOUtils.addDivider(monthDetailsTable, this, false);

			LinearLayout row = null;
			LinearLayout detailsContainer = null;
			TextView typeTV = null, detailsTV = null, dateTV = null, balanceChangeTV = null;

			row = new LinearLayout(this);
			row.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
			row.setOrientation(LinearLayout.HORIZONTAL);
			detailsContainer = new LinearLayout(this);
			detailsContainer.setLayoutParams(WRAP_CONTENT_1);
			detailsContainer.setOrientation(LinearLayout.VERTICAL);
			detailsContainer.setPadding(paddingSmallPixels, paddingSmallPixels, paddingSmallPixels, paddingSmallPixels);
			typeTV = new TextView(this);
			typeTV.setText(mBillingDetails.get(i).type);
			typeTV.setTextColor(forumCategoryNamesInLists);
			String detail = mBillingDetails.get(i).detail;
			// The detail line is optional, so a row shows two or three lines of text.
			if(detail != null) {
				detailsTV = new TextView(this);
				detailsTV.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
				detailsTV.setText(detail);
			}
			long date = mBillingDetails.get(i).date;
			dateTV = new TextView(this);
			// date is in epoch milliseconds and is shown with the device's locale date and time
			// formats.
			dateTV.setText(df.format(date) + " " + tf.format(date));

			detailsContainer.addView(typeTV);
			if(detailsTV != null)
				detailsContainer.addView(detailsTV);
			detailsContainer.addView(dateTV);
			row.addView(detailsContainer);
			// Show balance change data
			String balance = mBillingDetails.get(i).accBalChange;
			balanceChangeTV = new TextView(this);
			balanceChangeTV.setLayoutParams(WRAP_CONTENT);
			balanceChangeTV.setGravity(Gravity.RIGHT);
			balanceChangeTV.setText(balance);
			balanceChangeTV.setPadding(0, paddingSmallPixels, paddingLargePixels, 0);
			// This is a text test rather than a numeric one: any '-' in the amount string turns it
			// red.
			if(balance.contains("-")) {
				balanceChangeTV.setTextColor(red);
			}
			row.addView(balanceChangeTV);
			monthDetailsTable.addView(row);
		}

		// Add the final 'hr'
		IOUtils.addDivider(monthDetailsTable, this, false);
	}

	/**
	 * Retrieve billing details for this month
	 */
	private class AppBillingMonthUpdater extends AbsCommAsync {
		protected AppBillingMonthUpdater() {
			super((RenbeRelApp) getApplication(), mHandler, mProgressViewController, null);
		}

		@Override
		protected String createQueryForURL(String language) {

			// For yearmonth = Y * 100 + M, the query is "acc-get-abc?yr=Y&mth=M", with the month
			// unpadded.
			return "acc-get-abc?yr=" + (yearmonth / 100) + "&mth="
					+ (yearmonth % 100);
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {

			ArrayList<AccountStatementMonthDetail> loadedDetails =
							AccountStatementMonthDetail.getDetailsFromJSONObject(json);

			// getString throws if a key is missing; the list is assigned only after this, so
			// mBillingDetails is left unchanged on that failure.
			startBalance = json.getString("sbal");
			endBalance = json.getString("ebal");

			// Assigned last, so by the time the list becomes non-null the balances it is shown
			// with are already set.
			mBillingDetails = loadedDetails;

			mHandler.post(new MainThreadTaskRunner(
					MainThreadTaskRunner.UPDATE_VIEW,
					BillingMonthActivity.this));

		}
	}
}
