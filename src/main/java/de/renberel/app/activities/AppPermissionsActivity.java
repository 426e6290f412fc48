/*
 * Shows an app's icon, title, rating, price and requested permissions, and lets the user install
 * it, buy it or log in, returning the app object to the caller through setResult. updateView
 * rebuilds the screen from mApp, chooses which of the wait, price and button containers are
 * visible, and records in mOkButtonResId which action onClick should take. When a paid app has no
 * known billing price, startPurchaser queues a Purchaser request on Controller.THREAD_POOL. Its
 * handleResult updates prices, asks for a payment method, a password or non-refundable consent, or
 * finishes on success, posting most view work through mHandler. Dialog answers, the payment-method
 * result and repeatRequest all lead back into startPurchaser, which uses mLastExecute and
 * mLastNonRefundablePurchaseAccepted to resend the last request.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.app.util.PackageListener;
import de.renberel.app.views.FocusableTextView;
import de.renberel.app.views.RatingView;
import de.renberel.app.vo.AppVO;
import de.renberel.app.vo.Permissions;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissionsActivity extends Activity implements Updateable, OnImageLoadedListener, View.OnClickListener,
		DialogInterface.OnClickListener, PackageListener, Repeatable {
	/**
	 * Key under which the serialized AppVO arrives in the starting intent and is returned in every
	 * result intent.
	 */
	public static final String INTENT_KEY_APP = "app";
	/**
	 * Dialog ids used with showDialog; onCreateDialog compares them with == to choose which
	 * builder to use.
	 */
	private static final int ID_DIALOG_ENTER_BILLING_INFO = 100;
	private static final int ID_DIALOG_ENTER_PASSWORD = 110;
	private static final int ID_DIALOG_ACCEPT_NON_REFUNDABLE_PURCHASE = 120;
	/**
	 * Activity request code. It shares the value 100 with ID_DIALOG_ENTER_BILLING_INFO, but dialog
	 * ids and request codes are separate namespaces, so they cannot clash.
	 */
	private static final int REQUEST_CODE_PAYMENT_METHODS = 100;
	private static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Values of the server reply's "status" field, compared in Purchaser.handleResult.
	 */
	private static final String STATUS_OK = "ok";
	private static final String STATUS_PRICE_CHANGED = "pc";
	private static final String STATUS_EXCHANGE_RATE_CHANGED = "erc";
	private static final String STATUS_NO_PAYMENT_METHOD = "nopm";
	private static final String STATUS_NON_REFUNDABLE_PURCHASE = "nrp";

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * request callbacks run on the UI thread.
	 */
	protected final Handler mHandler = new Handler();
	private LRUCache<byte[]> mImageCache;
	private ImageLoaderQueue mImageLoaderQueue;
	/**
	 * Maps image URLs to their views for IOUtils; updateView replaces it on each call, and
	 * imageLoaded reads whichever map is current.
	 */
	private HashMap<String, ImageView> mImageViews;
	protected AppVO mApp;
	private Button mBackButton;
	private FocusableTextView mAllPermissionsLink;
	private LinearLayout mAllPermissionsList;
	protected Button mOkButton;
	/**
	 * String resource id shown on the OK button, which also acts as the action selector in
	 * onClick. Every branch that changes the button text sets this to the same id.
	 */
	protected int mOkButtonResId;
	/**
	 * These dialog references let onClick(DialogInterface, int) tell which dialog was answered.
	 * Each stays null until onCreateDialog first builds it.
	 */
	private Dialog mDialogEnterBillingInfo;
	private Dialog mDialogEnterPassword;
	private Dialog mDialogAcceptNonRefundablePurchase;
	protected RenbeRelApp mRenbeRelApp;
	protected ProgressViewController mProgressViewController;
	private View mWaitContainer;
	private View mPriceContainer;
	private View mButtonContainer;
	private TextView mPasswordField;
	/**
	 * Billing data from the last no-payment-method reply, forwarded to PaymentMethodActivity when
	 * the user agrees to enter billing info.
	 */
	private String mBillingCountryId;
	private String mBillingCurrency;
	private JSONArray mCountries;
	private String mAllowedPaymentMethods;
	private long mAccountBalanceMicros;
	protected String mDownloadSource;
	private String mNoPaymentMethodDetail;
	/**
	 * Written by the Purchaser constructor so that repeatRequest can resend the same kind of
	 * request.
	 */
	protected boolean mLastExecute;
	protected boolean mLastNonRefundablePurchaseAccepted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		// When "dsjc" is set, the stored "ds" flag is read inverted before the theme is picked. A
		// stored "theme_resid" overrides either default style.
		final boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if (skinJustChanged) {
			darkSkin = !darkSkin;
		}
		if (darkSkin)
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
		else
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));

		// Must follow setTheme so that the layout is inflated with the chosen theme, and must come
		// before any findViewById call.
		setContentView(R.layout.app_permissions);

		// The extras must hold an AppVO under INTENT_KEY_APP. Without one, mApp is null and the
		// back-button label below throws.
		mApp = (AppVO) getIntent().getExtras().getSerializable(INTENT_KEY_APP);
		mDownloadSource = getIntent().getExtras().getString("downloadsource");

		mBackButton = (Button) findViewById(R.id.backButton);
		// Prefixes the app title with a « sign.
		mBackButton.setText("\u00ab " + mApp.title);
		mBackButton.setOnClickListener(this);

		mAllPermissionsLink = (FocusableTextView) findViewById(R.id.installApp_allPermissions_link);
		mAllPermissionsLink.setUnderlinedWhenNotFocused(true);
		mAllPermissionsLink.setOnClickListener(this);
		mAllPermissionsList = (LinearLayout) findViewById(R.id.installApp_allPermissions_list);
		mOkButton = (Button) findViewById(R.id.appInstallOkButton);
		mOkButton.setOnClickListener(this);

		mRenbeRelApp = (RenbeRelApp) getApplication();

		mProgressViewController = new ProgressViewController(this, mHandler, R.id.pbcu_waitIcon, -1, -1);
		mImageLoaderQueue = new ImageLoaderQueue(Controller.THREAD_POOL, this);
		// Uses the application-wide byte cache, so icons already loaded on other screens display
		// at once.
		mImageCache = mRenbeRelApp.mImageCache;

		mWaitContainer = findViewById(R.id.installApp_waitContainer);
		mPriceContainer = findViewById(R.id.installApp_priceContainer);
		mButtonContainer = findViewById(R.id.installApp_buttonContainer);

		((RenbeRelApp) getApplication()).trackPageView("/apps/install-permissions/" + mApp.id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for package changes only while resumed, and packageAction then refreshes the
		// view. onPause removes the listener, so a paused screen is not rebuilt.
		mRenbeRelApp.mPackageBroadcastReceiver.addListener(this);
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRenbeRelApp.mPackageBroadcastReceiver.removeListener(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == ID_DIALOG_ENTER_BILLING_INFO) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.installApp_enterBillingInfo_title);
			if (mNoPaymentMethodDetail != null) {
				alert.setMessage(mNoPaymentMethodDetail + "\n\n"
						+ getResources().getString(R.string.installApp_enterBillingInfo_question));
			} else
				alert.setMessage(R.string.installApp_enterBillingInfo_message);
			alert.setPositiveButton(R.string.button_yes, this);
			// A null listener just dismisses the dialog, so "no" and "cancel" leave the screen as
			// it is.
			alert.setNegativeButton(R.string.button_no, null);
			alert.setOnCancelListener(null);
			dialog = alert.create();
			mDialogEnterBillingInfo = dialog;
		} else if (id == ID_DIALOG_ENTER_PASSWORD) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			View view = View.inflate(this, R.layout.password, null);
			TextView emailAddressField = (TextView) view.findViewById(R.id.emailAddress);
			emailAddressField.setText(mRenbeRelApp.mAccountPrefs.mEmailAddress);
			mPasswordField = (TextView) view.findViewById(R.id.password);
			mPasswordField.setText("");
			alert.setView(view);
			alert.setPositiveButton(R.string.button_ok, this);
			alert.setNegativeButton(R.string.button_cancel, null);
			alert.setOnCancelListener(null);
			dialog = alert.create();
			mDialogEnterPassword = dialog;
		} else if (id == ID_DIALOG_ACCEPT_NON_REFUNDABLE_PURCHASE) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.installApp_purchase_nrp_title);
			alert.setMessage(R.string.installApp_purchase_nrp_message);
			alert.setPositiveButton(R.string.button_ok, this);
			alert.setNegativeButton(R.string.button_cancel, null);
			alert.setOnCancelListener(null);
			dialog = alert.create();
			mDialogAcceptNonRefundablePurchase = dialog;
		} else {
			// Ids not handled here fall through to the platform default.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void displayLastUpdate() {
	}

	@Override
	public void updateView() {
		// Extends the account session on each refresh.
		mRenbeRelApp.mAccountPrefs.extendActiveSession();

		final Resources resources = getResources();

		// IOUtils either shows the cached icon at once or queues a load and records the view in
		// this map for imageLoaded. The default system icon shows until then.
		mImageViews = new HashMap<String, ImageView>();
		synchronized (mImageViews) {
			final ImageView iconView = (ImageView) findViewById(R.id.appIcon);
			iconView.setImageDrawable(resources.getDrawable(android.R.drawable.sym_def_app_icon));
			IOUtils.displayImageOrAddToQueue(mApp.iconUrl, iconView, mImageCache, mImageLoaderQueue, mImageViews);
		}

		((TextView) findViewById(R.id.appTitle)).setText(mApp.title);
		((TextView) findViewById(R.id.appOwnerName)).setText(mApp.ownerName);
		((RatingView) findViewById(R.id.appRating)).setRating(mApp.getRatingInt());

		// A positive status means installed (1) or an update (any other positive value). Example:
		// 2 shows the update text. Zero or negative shows the price instead.
		final int installedStatus = mApp.getInstalledStatus(mRenbeRelApp);
		final TextView appPriceView = (TextView) findViewById(R.id.appPrice);
		if (installedStatus > 0) {
			appPriceView.setText(installedStatus == 1 ? R.string.app_status_installed : R.string.app_status_update);
		} else {
			final Spanned price = mApp.getPriceStr(resources, false, false);
			// When the listing currency differs from the billing currency, a second bracketed line
			// shows the billing-currency price. Example: USD listing with EUR billing gives
			// "price\n(billing price)".
			if ((mApp.priceCurrency != null) && !mApp.priceCurrency.equals(mApp.billingCurrency)) {
				final SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(price);
				sb.append("\n(");
				sb.append(mApp.getPriceStr(resources, true, false));
				sb.append(")");
				appPriceView.setText(sb);
			} else {
				appPriceView.setText(price);
			}
		}

		final TextView warnPermissionsIntro = (TextView) findViewById(R.id.installApp_warnPermissions_intro);
		final LinearLayout warnPermissionsList = (LinearLayout) findViewById(R.id.installApp_warnPermissions_list);
		final View allPermissionsContainer = findViewById(R.id.installApp_allPermissions_container);
		final Permissions permissions = mApp.getPermissions(this);
		// A null warning-group map means no dangerous permissions. The expandable "all
		// permissions" section is shown only together with warnings, and only when other
		// permissions exist.
		if (permissions.getWarnPermissionGroups() != null) {
			warnPermissionsIntro.setText(R.string.installApp_permissionsIntro);
			warnPermissionsList.setVisibility(View.VISIBLE);
			displayPermissions(permissions.getWarnPermissionGroups(), warnPermissionsList, true);
			if (permissions.hasOtherPermissions()) {
				allPermissionsContainer.setVisibility(View.VISIBLE);
				displayPermissions(permissions.getOtherPermissionGroups(), mAllPermissionsList, false);
			} else {
				allPermissionsContainer.setVisibility(View.GONE);
			}
		} else {
			warnPermissionsIntro.setText(R.string.installApp_permissionsIntro_noWarnings);
			warnPermissionsList.setVisibility(View.GONE);
			allPermissionsContainer.setVisibility(View.GONE);
		}

		// Installed apps hide all three containers. Free apps (priceMicros ≤ 0) get an install
		// button. Paid apps show either the "purchased before" note with install, or the billing
		// price with buy, or start a preview request.
		if (installedStatus == 1) {
			mWaitContainer.setVisibility(View.GONE);
			mPriceContainer.setVisibility(View.GONE);
			mButtonContainer.setVisibility(View.GONE);
		} else if (mApp.priceMicros <= 0) {
			mWaitContainer.setVisibility(View.GONE);
			mPriceContainer.setVisibility(View.GONE);
			mButtonContainer.setVisibility(View.VISIBLE);
			mOkButton.setText(R.string.installApp_install);
			mOkButtonResId = R.string.installApp_install;
		} else {
			final AppVO.AppStatus status = mApp.getStatus(mRenbeRelApp);
			final boolean purchased = (status == AppVO.AppStatus.PURCHASED);

			final View priceLabel = findViewById(R.id.pbcu_label);
			final TextView priceText = (TextView) findViewById(R.id.pbcu_text);
			if (purchased) {
				mWaitContainer.setVisibility(View.GONE);
				mPriceContainer.setVisibility(View.VISIBLE);
				mButtonContainer.setVisibility(View.VISIBLE);
				priceLabel.setVisibility(View.GONE);
				priceText.setVisibility(View.VISIBLE);
				priceText.setText(R.string.installApp_purchasedBefore);
				mOkButton.setText(R.string.installApp_install);
				mOkButtonResId = R.string.installApp_install;
			} else if ((mApp.billingCurrency != null) && mRenbeRelApp.mPreferences.mHasBillingCurrency) {
				mWaitContainer.setVisibility(View.GONE);
				mPriceContainer.setVisibility(View.VISIBLE);
				mButtonContainer.setVisibility(View.VISIBLE);
				priceLabel.setVisibility(View.VISIBLE);
				priceText.setVisibility(View.VISIBLE);
				priceText
						.setText(IOUtils.printAmountInCurrency(mApp.priceMicrosBillingCurrency, mApp.billingCurrency));
				mOkButton.setText(R.string.installApp_buy);
				mOkButtonResId = R.string.installApp_buy;
			} else {
				// Preview request ("app-pur-pre"). It shows the wait container, and its reply
				// refreshes the prices or asks for billing info.
				startPurchaser(false, false);
			}
		}
	}

	/**
	 * For an executing purchase with an expired session and a known login, the password dialog is
	 * shown instead. Its OK button calls back here with execute true once a password is set. Every
	 * other call shows the wait container and queues a new Purchaser.
	 */
	private void startPurchaser(boolean execute, boolean nonRefundablePurchaseAccepted) {
		final boolean sessionActive = mRenbeRelApp.mAccountPrefs.extendActiveSession();
		if (execute && !sessionActive && mRenbeRelApp.mAccountPrefs.isLoginSpecified()) {
			showDialog(ID_DIALOG_ENTER_PASSWORD);
		} else {
			mWaitContainer.setVisibility(View.VISIBLE);
			mPriceContainer.setVisibility(View.GONE);
			mButtonContainer.setVisibility(View.GONE);
			if (execute)
				mRenbeRelApp.trackPageView("/apps/purchase/try/" + mApp.id);
			Controller.THREAD_POOL.execute(new Purchaser(execute, nonRefundablePurchaseAccepted));
		}
	}

	private class Purchaser extends AbsCommAsync {
		private final boolean mExecute;
		private final boolean mNonRefundablePurchaseAccepted;

		public Purchaser(boolean execute, boolean nonRefundablePurchaseAccepted) {
			super(AppPermissionsActivity.this.mRenbeRelApp, AppPermissionsActivity.this.mHandler,
					AppPermissionsActivity.this.mProgressViewController, null);
			mExecute = execute;
			mNonRefundablePurchaseAccepted = nonRefundablePurchaseAccepted;
			// The outer fields are set on the calling thread when the request is created, before
			// it runs, so repeatRequest always sees the latest request's flags.
			mLastExecute = execute;
			mLastNonRefundablePurchaseAccepted = nonRefundablePurchaseAccepted;
		}

		@Override
		protected String createQueryForURL(String language) {
			// The query name alone selects between executing the purchase and the price preview.
			return mExecute ? "app-pur-exe" : "app-pur-pre";
		}

		@Override
		protected ArrayList<NameValuePair> getPostParams(String language) {
			final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pname", mApp.id));
			params.add(new BasicNameValuePair("pm", String.valueOf(mApp.priceMicros)));
			params.add(new BasicNameValuePair("pc", mApp.priceCurrency));
			// Payment methods this client knows, sent as a semicolon-terminated list.
			final String knownPaymentMethods = "cc;clickandbuy;paypal_pre;";
			params.add(new BasicNameValuePair("kpm", knownPaymentMethods));
			// Only an executing request sends the billing-currency amount and currency the user
			// last saw. After the user has consented, it also sends nrpa=1.
			if (mExecute) {
				params.add(new BasicNameValuePair("pmbcu", String.valueOf(mApp.priceMicrosBillingCurrency)));
				params.add(new BasicNameValuePair("bcu", mApp.billingCurrency));
				if (mNonRefundablePurchaseAccepted)
					params.add(new BasicNameValuePair("nrpa", "1"));
			}
			return params;
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {
			// Replies that arrive after the screen started finishing are dropped.
			if (!isFinishing()) {
				final String status = json.getString("status");
				Log.d("AppPermissionsActivity", "status = " + status);
				// OK on a preview, or a price or exchange-rate change in either mode, only
				// refreshes prices. Example: an executing request answered with "pc" buys nothing;
				// it updates mApp and tells the user to repeat.
				if ((!mExecute && status.equals(STATUS_OK)) || status.equals(STATUS_PRICE_CHANGED)
						|| status.equals(STATUS_EXCHANGE_RATE_CHANGED)) {
					updatePriceFromServerResponse(json, mExecute, status.equals(STATUS_EXCHANGE_RATE_CHANGED));
				} else if (status.equals(STATUS_NO_PAYMENT_METHOD)) {
					showSelectPaymentMethodDialog(json);
				} else if (status.equals(STATUS_NON_REFUNDABLE_PURCHASE)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							updateView();
							mRenbeRelApp.trackPageView("/apps/purchase/non-refundable-dialog/" + mApp.id);
							showDialog(ID_DIALOG_ACCEPT_NON_REFUNDABLE_PURCHASE);
						}
					});
				} else if (mExecute && status.equals(STATUS_OK)) {
					mRenbeRelApp.trackPageView("/apps/purchase/purchase-success/" + mApp.id);
					// On success the app is marked as purchased and stores the "ru" value from the
					// reply. A missing "ru" throws before RESULT_OK is set.
					mApp.purchased = true;
					mApp.refundableUntil = json.getLong("ru");
					final Intent intent = new Intent();
					intent.putExtra(INTENT_KEY_APP, mApp);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					// Any other status, including OK in a mode not handled above, is reported with
					// the raw status in the message.
					mHandler.post(new MainThreadTaskRunner(AppPermissionsActivity.this, getResources().getString(
							R.string.spm_errorInvalidStatus, status)));
				}
			}
		}

		@Override
		protected void handleUnauthorized() {
			// Switches the screen into the logged-out state, so that the OK button reopens the
			// login dialog through onClick, and shows that dialog at once.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						final View waitContainer = findViewById(R.id.installApp_waitContainer);
						final View priceContainer = findViewById(R.id.installApp_priceContainer);
						final View buttonContainer = findViewById(R.id.installApp_buttonContainer);

						final View priceLabel = findViewById(R.id.pbcu_label);
						final TextView priceText = (TextView) findViewById(R.id.pbcu_text);

						waitContainer.setVisibility(View.GONE);
						priceContainer.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						priceLabel.setVisibility(View.GONE);
						priceText.setVisibility(View.VISIBLE);
						priceText.setText(R.string.installApp_notLoggedIn);
						mOkButton.setText(R.string.installApp_login);
						mOkButtonResId = R.string.installApp_login;
						mRenbeRelApp.mAccountPrefs.showUnauthorizedDialog(true, AppPermissionsActivity.this,
								AppPermissionsActivity.this);
					}
				}
			});
		}
	}

	/**
	 * Requires the "pm", "pc", "pmbcu" and "bcu" keys; a missing one throws JSONException to
	 * handleResult. The old listing price is formatted before mApp is overwritten, and only when
	 * amount or currency differ.
	 */
	protected void updatePriceFromServerResponse(JSONObject json, boolean purchaseMode, boolean exchangeRateChanged)
			throws JSONException {
		final long priceMicros = json.getLong("pm");
		final String priceCurrency = json.getString("pc");

		final long priceMicrosBillingCurrency = json.getLong("pmbcu");
		final String billingCurrency = json.getString("bcu");

		String oldPrice = null;
		if ((priceMicros != mApp.priceMicros) || !priceCurrency.equals(mApp.priceCurrency)) {
			oldPrice = IOUtils.printAmountInCurrency(mApp.priceMicros, mApp.priceCurrency);
			mApp.priceMicros = priceMicros;
			mApp.priceCurrency = priceCurrency;
		}

		String oldPriceInBillingCurrency = null;
		// The old billing-currency price is captured only for an exchange-rate change. The billing
		// values themselves are overwritten on every reply.
		if (exchangeRateChanged) {
			oldPriceInBillingCurrency = IOUtils.printAmountInCurrency(mApp.priceMicrosBillingCurrency,
					mApp.billingCurrency);
		}
		mApp.priceMicrosBillingCurrency = priceMicrosBillingCurrency;
		mApp.billingCurrency = billingCurrency;

		final Intent intent = new Intent();
		intent.putExtra(AppPermissionsActivity.INTENT_KEY_APP, mApp);
		// Result code 0 (RESULT_CANCELED) carries the updated app, so the caller sees the new
		// prices even if the user leaves without buying.
		setResult(0, intent);

		mHandler.post(new MainThreadTaskRunner(22, AppPermissionsActivity.this));
		// An exchange-rate change takes precedence over a listing-price change, and its message
		// always asks the user to repeat. Example: a preview returning pm 1490000 against a stored
		// 990000 reports the old and new price without the repeat hint, because purchaseMode is
		// false.
		if (oldPriceInBillingCurrency != null) {
			final String newPrice = IOUtils.printAmountInCurrency(priceMicrosBillingCurrency, billingCurrency);
			String errorMessage = getResources().getString(R.string.installApp_purchase_exchangeRateChanged,
					oldPriceInBillingCurrency, newPrice);
			errorMessage += getResources().getString(R.string.installApp_purchase_priceChanged_repeat);
			mHandler.post(new MainThreadTaskRunner(AppPermissionsActivity.this, R.string.attention, errorMessage));
		} else if (oldPrice != null) {
			String errorMessage;
			// A new price of zero or less uses the "now free" wording instead of the old and new
			// amounts.
			if (priceMicros > 0) {
				final String newPrice = IOUtils.printAmountInCurrency(priceMicros, priceCurrency);
				errorMessage = getResources().getString(R.string.installApp_purchase_priceChanged, oldPrice, newPrice);
				if (purchaseMode)
					errorMessage += getResources().getString(R.string.installApp_purchase_priceChanged_repeat);
			} else {
				errorMessage = getResources().getString(R.string.installApp_purchase_priceChangedToFree, oldPrice);
				if (purchaseMode)
					errorMessage += getResources().getString(R.string.installApp_purchase_priceChangedToFree_repeat);
			}
			mHandler.post(new MainThreadTaskRunner(AppPermissionsActivity.this, R.string.attention, errorMessage));
		}
	}

	protected void showSelectPaymentMethodDialog(JSONObject json) throws JSONException {
		// The reply carries either a fixed billing country and currency ("bco" and "bcu") or a
		// country list ("cl"). In the first case mCountries keeps any list from an earlier reply.
		// "apm" and "abm" are required.
		mNoPaymentMethodDetail = json.has("detail") ? json.getString("detail") : null;
		mBillingCountryId = null;
		mBillingCurrency = null;
		if (json.has("bco") && json.has("bcu")) {
			mBillingCountryId = json.getString("bco");
			mBillingCurrency = json.getString("bcu");
		} else {
			mCountries = json.getJSONArray("cl");
		}
		mAllowedPaymentMethods = json.getString("apm");
		mAccountBalanceMicros = json.getLong("abm");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					final View waitContainer = findViewById(R.id.installApp_waitContainer);
					final View priceContainer = findViewById(R.id.installApp_priceContainer);
					final View buttonContainer = findViewById(R.id.installApp_buttonContainer);

					final View priceLabel = findViewById(R.id.pbcu_label);
					final TextView priceText = (TextView) findViewById(R.id.pbcu_text);

					waitContainer.setVisibility(View.GONE);
					priceContainer.setVisibility(View.VISIBLE);
					buttonContainer.setVisibility(View.VISIBLE);
					priceLabel.setVisibility(View.GONE);
					priceText.setVisibility(View.VISIBLE);
					// The OK button becomes a shortcut to the billing dialog, which this same
					// runnable creates through showDialog.
					priceText.setText(R.string.installApp_billingInfoMissing);
					mOkButton.setText(R.string.installApp_billingInfoMissing_button);
					mOkButtonResId = R.string.installApp_billingInfoMissing_button;
					showDialog(ID_DIALOG_ENTER_BILLING_INFO);
				}
			}
		});
	}

	@Override
	public void imageLoaded(String imageURL, InputStream imageDataIn) {
		// Stores the loaded bytes in the shared cache and shows them in the views registered for
		// that URL in mImageViews.
		IOUtils.storeImageInCacheAndDisplay(imageURL, imageDataIn, mImageCache, mImageViews, mHandler);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mAllPermissionsLink) {
			// Toggles the full permission list and switches the link text between show and hide.
			if (mAllPermissionsList.getVisibility() == View.VISIBLE) {
				mAllPermissionsLink.setText(R.string.installApp_allPermissions_show);
				mAllPermissionsList.setVisibility(View.GONE);
			} else {
				mAllPermissionsLink.setText(R.string.installApp_allPermissions_hide);
				mAllPermissionsList.setVisibility(View.VISIBLE);
			}
		} else if (v == mOkButton) {
			// Android resource ids are nonzero, so before any branch of updateView has set
			// mOkButtonResId, its value of 0 matches no case and a click does nothing.
			switch (mOkButtonResId) {
			case R.string.installApp_install:
				final Intent intent = new Intent();
				intent.putExtra(INTENT_KEY_APP, mApp);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.string.installApp_buy:
				startPurchaser(true, false);
				break;
			case R.string.installApp_login:
				mRenbeRelApp.mAccountPrefs.showUnauthorizedDialog(false, this, this);
				break;
			case R.string.installApp_billingInfoMissing_button:
				// Reuses the billing dialog's positive-button handling. The field was set when the
				// runnable that gave the button this label called showDialog.
				onClick(mDialogEnterBillingInfo, DialogInterface.BUTTON_POSITIVE);
				break;
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == mDialogEnterBillingInfo) {
			final Intent intent = new Intent(this, PaymentMethodActivity.class);
			// Known country and currency are passed directly. Otherwise the country list from the
			// server is passed as a JSON string.
			if ((mBillingCountryId != null) && (mBillingCurrency != null)) {
				intent.putExtra("bco", mBillingCountryId);
				intent.putExtra("bcu", mBillingCurrency);
			} else {
				intent.putExtra("cs", mCountries.toString());
			}
			intent.putExtra("apm", mAllowedPaymentMethods);
			intent.putExtra("abm", mAccountBalanceMicros);
			intent.putExtra("appId", mApp.id);
			intent.putExtra("downloadsource", mDownloadSource);
			startActivityForResult(intent, REQUEST_CODE_PAYMENT_METHODS);
		} else if (dialog == mDialogEnterPassword) {
			final String password = mPasswordField.getText().toString();
			// An empty password is ignored, so the dialog closes without retrying.
			if (password.length() > 0) {
				mRenbeRelApp.mAccountPrefs.setPassword(password);
				startPurchaser(true, false);
			}
		} else if (dialog == mDialogAcceptNonRefundablePurchase) {
			// The user accepted a non-refundable purchase, so it is executed again with the
			// consent flag.
			startPurchaser(true, true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful payment-method setup is acted on. The new billing country and currency
		// are stored and a currency change is signalled. A fresh preview then asks the server for
		// prices in that currency before the user can buy.
		if ((requestCode == REQUEST_CODE_PAYMENT_METHODS) && (resultCode == RESULT_OK)) {
			final String countryId = data.getExtras().getString("bco");
			final String billingCurrency = data.getExtras().getString("bcu");
			mBillingCurrency = billingCurrency;
			mBillingCountryId = countryId;
			mRenbeRelApp.mPreferences.fireOnCurrencyChange();
			startPurchaser(false, false);
		}
	}

	private void displayPermissions(LinkedHashMap<String, ArrayList<String>> permissionsGroup,
			LinearLayout container, boolean dangerous) {
		// Pixel sizes scale with screen density. Example: at density 2.0, dp12 is 24 px and
		// dpLeftCol is 68 px.
		final float density = getResources().getDisplayMetrics().density;
		final int dp12 = (int) (12 * density);
		final int dpLeftCol = (int) (34 * density);
		// The container is emptied first, so repeated updateView calls do not duplicate entries.
		container.removeAllViews();
		for (Map.Entry<String, ArrayList<String>> entry : permissionsGroup.entrySet()) {
			final String groupLabel = entry.getKey();
			final ArrayList<String> permissionsList = entry.getValue();
			final StringBuilder permissionLabels = new StringBuilder();
			// Joins the labels of one group with ", ". Example: ["A", "B"] gives "A, B".
			for (String permissionLabel : permissionsList) {
				if (permissionLabels.length() > 0)
					permissionLabels.append(", ");
				permissionLabels.append(permissionLabel);
			}
			final ImageView bulletPoint = new ImageView(this);
			bulletPoint.setLayoutParams(new ViewGroup.LayoutParams(dpLeftCol, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Dangerous groups use a warning bullet and a highlight text color; the others use a
			// dot and black text.
			bulletPoint.setImageResource(dangerous ? R.drawable.icon_warn_red : R.drawable.icon_dot);

			final TextView groupLabelView = new TextView(this);
			groupLabelView.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
			groupLabelView.setSingleLine(false);
			groupLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			groupLabelView.setTextColor(dangerous ? 0xfff78219 : 0xff000000);
			groupLabelView.setTypeface(groupLabelView.getTypeface(), Typeface.BOLD);
			groupLabelView.setText(groupLabel);

			final TextView permissionLabelsView = new TextView(this);
			permissionLabelsView.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
			permissionLabelsView.setSingleLine(false);
			permissionLabelsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			permissionLabelsView.setTextColor(dangerous ? 0xfff78219 : 0xff000000);
			permissionLabelsView.setText(permissionLabels);

			final LinearLayout layout = new LinearLayout(this);
			// Dangerous entries are spaced by padding above the group row, and the others by
			// padding below their label row.
			layout.setPadding(0, dangerous ? dp12 : 0, 0, 0);
			layout.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(bulletPoint);
			layout.addView(groupLabelView);
			container.addView(layout);
			// Indents the labels by the bullet column's width so that they line up under the group
			// title.
			permissionLabelsView.setPadding(dpLeftCol, 0, 0, dangerous ? 0 : dp12);
			container.addView(permissionLabelsView);
		}
	}

	@Override
	public void packageAction(String action, String packageName) {
		// Any package event refreshes the screen, for example to show the installed state once
		// installation completes.
		updateView();
	}

	@Override
	public void repeatRequest() {
		// Resends the most recent request with the same execute and consent flags.
		startPurchaser(mLastExecute, mLastNonRefundablePurchaseAccepted);
	}
}
