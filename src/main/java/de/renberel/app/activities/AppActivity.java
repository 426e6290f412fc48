/*
 * Shows the details of one app and drives its install, open, update, uninstall and refund actions.
 * onCreate takes the app ID from a URI path or from intent extras, swaps in a detailed copy from
 * the shared details cache if one exists, and fills the views through updateViewInSync. On first
 * window focus, when details are missing or older than a minute, AppUpdater fetches them on the
 * thread pool and posts ad and view refreshes back through mHandler. Installation progress comes
 * from the bound InstallationService: status callbacks post run() to the handler, which shows
 * progress or restores the install button. mApp is shared with the background handlers, which
 * write it under updateLock, and mInstallButtonFunction records the string ID on the install
 * button so onClick knows what a click means.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.interfaces.SimpleInstallationListener;
import de.renberel.app.interfaces.Updateable;
import de.renberel.app.services.InstallationService;
import de.renberel.app.services.InstallationThread;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AbsCommSync;
import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.app.util.PackageListener;
import de.renberel.app.views.FocusableTextView;
import de.renberel.app.views.RatingView;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Shows details for one app.
 */
public class AppActivity extends Activity implements Updateable, View.OnClickListener, OnImageLoadedListener, PackageListener, ServiceConnection, SimpleInstallationListener, Runnable, android.content.DialogInterface.OnClickListener {

	/**
	 * Intent action started instead of a normal install or update when the shown app is this app
	 * itself; if no activity handles it, onClick goes on with the normal install path.
	 */
	private static final String ACTION_UPDATE = "de.renberel.app.updater.lundl.UPDATE";
	/**
	 * Log tag, protected so subclasses log under the same name.
	 */
	protected static final String TAG = AppActivity.class.getSimpleName();
	
	/**
	 * Request code for both launches of AppPermissionsActivity; onActivityResult starts the
	 * download only when a result with this code comes back as RESULT_OK.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 100;
	
	/** For passing the app as an {@link AppVO} object. */
	public static final String INTENT_KEY_APP = "app";
	/** For passing an app ID to launch directly. */
	public static final String INTENT_KEY_APP_ID = "appId";
	/** For passing the title of the back button. */
	public static final String INTENT_KEY_BACK_BUTTON_TITLE = "bbt";
	/** For passing the download source. */
	public static final String INTENT_KEY_DOWNLOADSOURCE = "downloadsource";

	/**
	 * Shared, immutable-by-convention layout params reused for every contact row built in
	 * updateViewInSync.
	 */
	private static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Shared layout params for the dynamically built test report buttons.
	 */
	private static final ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
	/**
	 * Process-wide counter for notification IDs; incrementAndGet makes the first ID 1, and an app
	 * whose notificationId is -1 gets the next value once in startDownloadAndInstallation.
	 */
	private static AtomicInteger mNotificationId = new AtomicInteger();

	/**
	 * Drives the wait icon and empty text while AppUpdater loads; it is handed to AppUpdater's
	 * constructor.
	 */
	protected ProgressViewController mProgressViewController;

	/**
	 * Dialog ID of the indeterminate, non-cancelable progress dialog shown by refund() and passed
	 * to AppRefunder along with it.
	 */
	private static final int ID_DIALOG_REQUESTING_REFUND = 100;
	
	/** Max. age of an app with details in milliseconds, older apps will be reloaded when the window first gets focus. */
	private static final long MAX_AGE_APP_DETAILS = 1 * 60 * 1000;
	
	/**
	 * Click targets are told apart by identity in onClick, so these fields must point to the
	 * current view instances.
	 */
	private Button mBackButton;
	private Button mShareButton;
	private Button mInstallButton;
	/**
	 * String resource ID last shown on mInstallButton; onClick switches on it. It starts at 0,
	 * which matches no case, so a click before any update does nothing.
	 */
	private int mInstallButtonFunction;
	private Button mUninstallButton;
	private Button mCommentsButton;
	/**
	 * These three are recreated on every updateViewInSync with extended info and the fields
	 * reassigned, so onClick's identity checks keep matching the views actually on screen.
	 */
	private FocusableTextView mAllAppsByDeveloperButton;
	private ImageView mScreenshot0;
	private ImageView mScreenshot1;
	private FocusableTextView mContactWebsiteButton;
	private FocusableTextView mContactEmailButton;
	
	/**
	 * Key for the details cache, the tracking paths and the POST parameters of both requests; from
	 * a URI it is the path without its leading slash, otherwise the AppVO's id or the ID extra.
	 */
	protected String mAppId;
	/**
	 * May be null until AppUpdater builds it from JSON; the background handlers write it inside
	 * updateLock.
	 */
	protected AppVO mApp;
	protected ImageLoaderQueue mImageLoaderQueue;
	/** Key: Image URL, value: Corresponding UI element. */
	private HashMap<String,ImageView> mImageViews;
	/**
	 * Image cache owned by the application object, so images survive this activity.
	 */
	private LRUCache<byte[]> mImageCache;
	/** Used for caching extended app info. <em>appId</em> => AppVO.*/
	protected LRUCache<AppVO> mAppDetailsCache;
	/**
	 * Static, so the most recently created instance's value is what every instance and the static
	 * startDownloadAndInstallation send to the service.
	 */
	protected static String mDownloadSource;
	/**
	 * Makes the freshness check in onWindowFocusChanged run only on the first focus of this
	 * instance.
	 */
	private boolean mFirstFocused = true;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; each use checks for
	 * null first.
	 */
	private InstallationService mInstallationService;
	protected RenbeRelApp mRenbeRelApp;

	/**
	 * Guards mApp between background result handlers and updateView; onCreate calls
	 * updateViewInSync without it because AppUpdater is started only later, on first focus.
	 */
	protected final Object updateLock = new Object();
	/**
	 * Created on the UI thread during construction, so runnables posted from pool threads run on
	 * the UI thread.
	 */
	protected final Handler mHandler = new Handler();
	/**
	 * Set only by detectShowAd; false until mApp is known, so the ad stays hidden for an app that
	 * has not loaded yet.
	 */
	private boolean mShowAd = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The effective dark skin is the stored "ds" flag flipped when "dsjc" is set: ds=false
		// with dsjc=true gives the dark theme. A stored "theme_resid" wins over the style fallback
		// in both cases.
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if (skinJustChanged) {
			darkSkin = !darkSkin;
		}
		if (darkSkin) {
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
		} else {
			setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));
		}
		
		// Comes after setTheme, because the theme must be set before views are inflated for it to
		// apply.
		setContentView(R.layout.app);

		mBackButton = (Button) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(this);
		mShareButton = (Button) findViewById(R.id.shareButton);
		mShareButton.setOnClickListener(this);
		
		// determine app ID and details from intent
		Intent intent = getIntent();
		// A view URI has the app ID as its path: "/abc" gives "abc". A null path throws a
		// NullPointerException and an empty path throws on substring(1); both are caught and leave
		// an empty ID.
		Uri data = intent.getData();
		if (data != null) {
			// started with URL
			try {
				mAppId = data.getPath().substring(1);
			} catch (Exception e) {
				mAppId = "";
			}
		} else {
			// started with Intent
			Bundle extras = intent.getExtras();
			mApp = (AppVO) extras.getSerializable(INTENT_KEY_APP);
			mAppId = mApp != null ? mApp.id : extras.getString(INTENT_KEY_APP_ID);
			String backButtonTitle = extras.getString(INTENT_KEY_BACK_BUTTON_TITLE);
			mBackButton.setText(backButtonTitle);
			// Stored in the static field, so it is what startDownloadAndInstallation later
			// forwards to the service.
			mDownloadSource = extras.getString(INTENT_KEY_DOWNLOADSOURCE);
		}
		
		mInstallButton = (Button) findViewById(R.id.appInstallButton);
		mInstallButton.setOnClickListener(this);
		mScreenshot0 = (ImageView) findViewById(R.id.appScreenshot0);
		mScreenshot0.setOnClickListener(this);
		mScreenshot1 = (ImageView) findViewById(R.id.appScreenshot1);
		mScreenshot1.setOnClickListener(this);
		mCommentsButton = (Button) findViewById(R.id.appCommentsButton);
		mCommentsButton.setOnClickListener(this);
		mUninstallButton = (Button) findViewById(R.id.uninstall_button);
		mUninstallButton.setOnClickListener(this);
		
		// Wires the wait icon and empty text views into the controller that AppUpdater uses while
		// loading.
		mProgressViewController = new ProgressViewController(this, mHandler, R.id.emptyWaitIcon, R.id.emptyText, -1);

		mRenbeRelApp = (RenbeRelApp) getApplication();
		mImageLoaderQueue = new ImageLoaderQueue(Controller.THREAD_POOL, this);
		mImageCache = mRenbeRelApp.mImageCache;
		mAppDetailsCache = mRenbeRelApp.mAppDetailsCache;
		// A cached detailed copy replaces the passed-in AppVO, so previously fetched details show
		// at once; its extendedInfoDate then decides in onWindowFocusChanged whether to reload.
		AppVO appWithDetails = mAppDetailsCache.get(mAppId);
		if (appWithDetails != null) {
			this.mApp = appWithDetails;
		}
		// detectShowAd reads mApp.assetId and must not run with a null app.
		if (mApp != null) {
			detectShowAd();
		}
		showHideAd();
		
		// Same page path that onActivityResult tracks again on return.
		mRenbeRelApp.trackPageView("/apps/view/"+mAppId);
		
		updateViewInSync();
		// Paired with removeListener in onDestroy; packageAction gets package add and remove
		// events while the activity exists.
		mRenbeRelApp.mPackageBroadcastReceiver.addListener(this);
	}

	/**
	 * Called after each change of mApp (onCreate, onActivityResult, AppUpdater); requires a
	 * non-null mApp.
	 */
	protected void detectShowAd() {
		mShowAd = mApp.assetId == -1;
	}

	/**
	 * Called again from onConfigurationChanged, so the ad decision is re-applied after a rotation.
	 */
	public void showHideAd() {
		if(mShowAd) {
			RenbeRelApp.showAdsOnlyInPortraitMode(this);
		} else {
			AdView adView = (AdView) findViewById(R.id.adView);
			adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Refreshes the view because installed state may have changed while paused, redraws any
	 * running installation, then binds the service; onPause undoes the binding.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateView();
		if (this.mApp != null) {
			run();
		}
		// Binding with flags 0 does not create the service; the connection arrives only once the
		// service has been started, as startDownloadAndInstallation does.
		bindInstallationService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mInstallationService != null) {
			mInstallationService.removeListener(this);
		}
		unbindService(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mRenbeRelApp.mPackageBroadcastReceiver.removeListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && this.mFirstFocused) {
			// Reload when the app is unknown, lacks details, or its details are older than
			// MAX_AGE_APP_DETAILS: details fetched 90,000 ms ago exceed 60,000 ms and are
			// reloaded; ones fetched 30,000 ms ago are kept.
			if (mApp == null || mApp.extendedInfoDate == null || System.currentTimeMillis() - mApp.extendedInfoDate.getTime() > MAX_AGE_APP_DETAILS) {
				Controller.THREAD_POOL.execute(new AppUpdater());
			}
			this.mFirstFocused = false;
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only price and purchase fields are copied from the returned app, keeping the details
		// already loaded; this branch expects mApp to be set, since the returning screens were
		// started with it.
		mRenbeRelApp.trackPageView("/apps/view/"+mAppId);
		// take over price and purchase data of the returned app
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				AppVO app = (AppVO)extras.get(AppActivity.INTENT_KEY_APP);
				if (app != null) {
					mApp.priceMicros = app.priceMicros;
					mApp.priceCurrency = app.priceCurrency;
					mApp.priceMicrosBillingCurrency = app.priceMicrosBillingCurrency;
					mApp.billingCurrency = app.billingCurrency;
					mApp.purchased = app.purchased;
					mApp.refundableUntil = app.refundableUntil;
					detectShowAd();
					showHideAd();
				}
			}
		}
		// After the permissions screen confirms, bind first so progress shows once the service is
		// running, then start the download.
		if (requestCode == REQUEST_CODE_PERMISSIONS && resultCode == RESULT_OK) {
			bindInstallationService();
			startDownloadAndInstallation(mRenbeRelApp, this, mApp);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == ID_DIALOG_REQUESTING_REFUND) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setTitle(R.string.please_wait);
			((ProgressDialog) dialog).setMessage(getResources().getString(R.string.refundApp_requestingRefund));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		showHideAd();
	}
	
	@Override
	public void displayLastUpdate() {
		// no update time here
	}
	
	@Override
	public void updateView() {
		synchronized (updateLock) {
			updateViewInSync();
		}
	}
	
	private void bindInstallationService() {
		Intent intent = new Intent(AppActivity.this, InstallationService.class);
		bindService(intent, this, 0);
	}

	/**
	 * Rebuilds the whole screen from mApp, including dynamic lists that are cleared first so
	 * repeated calls do not duplicate rows. The skin flag is computed the same way as in onCreate
	 * and passed to the similar app rows.
	 */
	private void updateViewInSync() {
		SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		if (skinJustChanged) {
			darkSkin = !darkSkin;
		}

		View appBasicInfo = findViewById(R.id.appBasicInfo);
		View appExtendedInfo = findViewById(R.id.appExtendedInfo);
		View appNoExtendedInfo = findViewById(R.id.appNoExtendedInfo);
		// Basic info depends only on a known app; the extended and no-extended sections are
		// toggled as a pair by extendedInfoDate.
		appBasicInfo.setVisibility(mApp != null ? View.VISIBLE : View.GONE);
		boolean hasExtendedInfo = mApp != null && mApp.extendedInfoDate != null;
		appExtendedInfo.setVisibility(hasExtendedInfo ? View.VISIBLE : View.GONE);
		appNoExtendedInfo.setVisibility(hasExtendedInfo ? View.GONE : View.VISIBLE);
		
		if (mApp != null) {
			Resources resources = getResources();
			// A fresh map per rebuild; entries are added while holding its monitor, as are all
			// later additions below.
			mImageViews = new HashMap<String, ImageView>();
			synchronized (mImageViews) {
				// load icon
				ImageView iconView = (ImageView) findViewById(R.id.appIcon);
				// Shows the platform's default icon as a placeholder until the real icon is found
				// in the cache or loaded.
				iconView.setImageDrawable(resources.getDrawable(android.R.drawable.sym_def_app_icon));
				IOUtils.displayImageOrAddToQueue(mApp.iconUrl, iconView, mImageCache, mImageLoaderQueue, mImageViews);
			}
			// short descripton
			((TextView) findViewById(R.id.appTitle)).setText(mApp.title);
			((TextView) findViewById(R.id.appOwnerName)).setText(mApp.ownerName);
			((RatingView) findViewById(R.id.appRating)).setRating(mApp.getRatingInt());
			// price
			int installedStatus = mApp.getInstalledStatus(mRenbeRelApp);
			TextView appPriceView = (TextView) findViewById(R.id.appPrice);
			// Any positive installed status counts as installed here; status 1 becomes an open
			// button and status 2 an update button in setTextOfInstallButtonAndWarning.
			if (installedStatus > 0) {
				appPriceView.setText(R.string.app_status_installed);
			} else {
				appPriceView.setText(mApp.getPriceStr(resources, mRenbeRelApp.mPreferences.showOriginalCurrency(), false));
			}
			// install or start button, or in progress text
			setTextOfInstallButtonAndWarning(installedStatus);
			setTextAndVisibilityOfUninstallRefundButton(installedStatus);
			// the rest, available only when extended info is loaded
			if (mApp.extendedInfoDate != null) {
				// description
				((TextView) findViewById(R.id.appDescription)).setText(mApp.description);
				LinearLayout whatsNewTitle = (LinearLayout) findViewById(R.id.appWhatsNewTitle);
				TextView whatsNew = (TextView) findViewById(R.id.appWhatsNew);
				// A null or empty change text hides both the title and the text.
				boolean hasRecentChanges = mApp.recentChanges != null && mApp.recentChanges.length() > 0;
				int visibility = hasRecentChanges ? View.VISIBLE : View.GONE;
				whatsNewTitle.setVisibility(visibility);
				whatsNew.setVisibility(visibility);
				if (hasRecentChanges) {
					whatsNew.setText(mApp.recentChanges);
				}
				// The screenshot section shows when either preview URL exists, and each image is
				// loaded only for its own URL.
				boolean anyScreenshots = mApp.screenshot0_previewUrl != null || mApp.screenshot1_previewUrl != null;
				findViewById(R.id.appScreenshots).setVisibility(anyScreenshots ? View.VISIBLE : View.GONE);
				if (anyScreenshots) {
					synchronized (mImageViews) {
						// preview screenshots
						if (mApp.screenshot0_previewUrl != null) {
							IOUtils.displayImageOrAddToQueue(mApp.screenshot0_previewUrl, mScreenshot0, mImageCache, mImageLoaderQueue, mImageViews);
						}
						if (mApp.screenshot1_previewUrl != null) {
							IOUtils.displayImageOrAddToQueue(mApp.screenshot1_previewUrl, mScreenshot1, mImageCache, mImageLoaderQueue, mImageViews);
						}
					}
				}
				// tests
				DateFormat dfMedium = android.text.format.DateFormat.getDateFormat(this);
				// Each test report is an Object array with an Integer ID at index 0 and a Date at
				// index 1; the ID becomes the button's tag, which onClick's last branch reads.
				boolean anyTestReports = mApp.testReports != null && !mApp.testReports.isEmpty();
				findViewById(R.id.appTests).setVisibility(anyTestReports ? View.VISIBLE : View.GONE);
				if (anyTestReports) {
					LinearLayout appTestsButtons = (LinearLayout) findViewById(R.id.appTestsButtons);
					appTestsButtons.removeAllViews();
					for (Object[] testReport: mApp.testReports) {
						Integer id = (Integer) testReport[0];
						Date creationDate = (Date) testReport[1];
						String buttonText = resources.getString(R.string.app_testFrom, dfMedium.format(creationDate));
						Button button = new Button(this);
						button.setLayoutParams(WRAP_CONTENT);
						button.setBackgroundResource(R.drawable.btn_blue);
						button.setTextColor(0xffffffff);
						button.setText(buttonText);
						button.setOnClickListener(this);
						button.setTag(id);
						appTestsButtons.addView(button);
					}
				}
				// versionName, creationDate etc.
				((TextView) findViewById(R.id.app_version)).setText(mApp.versionName);
				((TextView) findViewById(R.id.app_creationDate)).setText(dfMedium.format(mApp.creationDate));
				((TextView) findViewById(R.id.app_versionDate)).setText(dfMedium.format(mApp.versionDate));
				((TextView) findViewById(R.id.app_category)).setText(mApp.categoryName);
				((TextView) findViewById(R.id.app_size)).setText(printSize(mApp.size));
				((TextView) findViewById(R.id.app_downloads)).setText(mApp.downloadCount);
				String sdkVersion = mApp.maxSdkVersionString == null ? resources.getString(R.string.app_sdkVersionFrom, mApp.minSdkVersionString)	: resources.getString(R.string.app_sdkVersionFromTo, mApp.minSdkVersionString, mApp.maxSdkVersionString);
				((TextView) findViewById(R.id.app_sdkVersion)).setText(sdkVersion);
				// developer contact box
				boolean contactWebsiteAvailable = mApp.contactWebsite != null;
				boolean contactEmailAvailable = mApp.contactEmail != null;
				LinearLayout contactList = (LinearLayout) findViewById(R.id.app_developerContact_list);
				contactList.removeAllViews();
				// Converts dp to pixels: with density 1.5, dp8 is 12 and dp16 is 24 pixels.
				float density = getResources().getDisplayMetrics().density;
				int dp8 = (int) (8 * density);
				int dp16 = (int) (16 * density);
				
				int forumCategoryNamesInLists = getResources().getColor(R.color.forum_category_names_in_lists);
					
				// Always added, even without contact data; website and email rows follow only when
				// their values are non-null, each after a divider.
				mAllAppsByDeveloperButton = new FocusableTextView(this);
				mAllAppsByDeveloperButton.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
				mAllAppsByDeveloperButton.setPadding(0, dp16, 0, dp16);
				mAllAppsByDeveloperButton.setText(R.string.app_allAppsByDeveloper);
				mAllAppsByDeveloperButton.setTextSize(13);
				mAllAppsByDeveloperButton.setTextColor(forumCategoryNamesInLists);
				mAllAppsByDeveloperButton.setOnClickListener(this);
				mAllAppsByDeveloperButton.setUnderlinedWhenNotFocused(true);
				mAllAppsByDeveloperButton.refreshDrawableState();
				contactList.addView(mAllAppsByDeveloperButton);
				
				if (contactWebsiteAvailable) {
					IOUtils.addDivider(contactList, this, false);
					TextView tv = new TextView(this);
					tv.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
					tv.setText(R.string.app_contactWebsite);
					tv.setPadding(0, dp8, 0, 0);
					tv.setTextSize(15);
					contactList.addView(tv);
					mContactWebsiteButton = new FocusableTextView(this);
					mContactWebsiteButton.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
					mContactWebsiteButton.setPadding(0, 0, 0, dp8);
					mContactWebsiteButton.setText("\u00bb " + mApp.contactWebsite);
					mContactWebsiteButton.setTextSize(13);
					mContactWebsiteButton.setTextColor(forumCategoryNamesInLists);
					mContactWebsiteButton.setOnClickListener(this);
					mContactWebsiteButton.setUnderlinedWhenNotFocused(true);
					mContactWebsiteButton.refreshDrawableState();
					contactList.addView(mContactWebsiteButton);
				}
				if (contactEmailAvailable) {
					IOUtils.addDivider(contactList, this, false);
					TextView tv = new TextView(this);
					tv.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
					tv.setText(R.string.app_contactEmail);
					tv.setPadding(0, dp8, 0, 0);
					tv.setTextSize(15);
					contactList.addView(tv);
					mContactEmailButton = new FocusableTextView(this);
					mContactEmailButton.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
					mContactEmailButton.setPadding(0, 0, 0, dp8);
					mContactEmailButton.setText("\u00bb " + mApp.contactEmail);
					mContactEmailButton.setTextSize(13);
					mContactEmailButton.setTextColor(forumCategoryNamesInLists);
					mContactEmailButton.setOnClickListener(this);
					mContactEmailButton.setUnderlinedWhenNotFocused(true);
					mContactEmailButton.refreshDrawableState();
					contactList.addView(mContactEmailButton);
				}
				// similar apps
				boolean anySimilarApps = mApp.similarApps != null && !mApp.similarApps.isEmpty();
				findViewById(R.id.appSimilarApps).setVisibility(anySimilarApps ? View.VISIBLE : View.GONE);
				if (anySimilarApps) {
					LinearLayout appSimilarAppsList = (LinearLayout) findViewById(R.id.appSimilarAppsList);
					appSimilarAppsList.removeAllViews();
					int appsCount = mApp.similarApps.size();
					synchronized (mImageViews) {
						for (int i = 0; i < appsCount; ++i) {
							AppVO app = mApp.similarApps.get(i);
							View appContainer = app.toView(this, mRenbeRelApp, mImageCache, mImageViews, mImageLoaderQueue, darkSkin);
							appContainer.setOnClickListener(this);
							appSimilarAppsList.addView(appContainer);
							if (i < appsCount - 1) {
								IOUtils.addDivider(appSimilarAppsList, this, false);
							}
						}
					}
				}
				// beta apps get a feedback button instead of the comments button
				if (mApp != null && mApp.betaApp) {
					mCommentsButton.setText(resources.getString(R.string.app_feedbackButton));
				} else {
					mCommentsButton.setText(resources.getString(R.string.app_commentsButton, String.format("%,d", mApp.numberOfComments)));					
				}
			}
		} // if(app!=null)
	}
	
	/**
	 * Shows either the install/open button or a "not available" text, and
	 * optionally a warning why the app can't be installed.
	 */
	protected void setTextOfInstallButtonAndWarning(int installedStatus) {
		// For installed status 1 the choice is open or "open not available"; otherwise the
		// AppStatus switch picks a button label and a warning, and a status with no button shows
		// the "not available" text instead.
		TextView installNAView = (TextView) findViewById(R.id.appInstallNAView);
		View appWarningContainer = findViewById(R.id.appWarningContainer);
		TextView appWarningView = (TextView) findViewById(R.id.appWarning);
		if (installedStatus == 1) {
			// app is already installed
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(this.mApp.packageName);
			if (launchIntent != null) {
				mInstallButtonFunction = R.string.app_button_open;
				mInstallButton.setText(R.string.app_button_open);
				mInstallButton.setVisibility(View.VISIBLE);
				installNAView.setVisibility(View.GONE);
			} else {
				// make "not available" text visible instead of button
				mInstallButton.setVisibility(View.GONE);
				installNAView.setVisibility(View.VISIBLE);
				installNAView.setText(R.string.app_button_openNA);
			}
			appWarningContainer.setVisibility(View.GONE);
		} else {
			// app is not installed
			AppVO.AppStatus status = mApp.getStatus(mRenbeRelApp);
			int installButtonResId = 0;
			String warning = null;
			int warningResId = 0;
			// The small-screen case falls through into AVAILABLE, keeping its warning and then
			// picking update for status 2, buy for a positive price, else install.
			switch (status) {
				case AVAILABLE_SMALL_SCREEN_NOT_SUPPORTED:
					warningResId = R.string.app_warning_availableSmallScreenNotSupported;
					// no break here!
				case AVAILABLE:
					if (installedStatus == 2) {
						installButtonResId = R.string.app_button_update;							
					} else if (mApp.priceMicros > 0) {
						installButtonResId = R.string.app_button_buy;
					} else {
						installButtonResId = R.string.app_button_install;
					}
					break;
				case NOT_COMPATIBLE_MIN_SDK_NO_MATCH:
					warning = getResources().getString(R.string.app_warning_notCompatible_minSdkNoMatch, mApp.minSdkVersionString, android.os.Build.VERSION.RELEASE);
					break;
				case NOT_COMPATIBLE_MAX_SDK_NO_MATCH:
					warning = getResources().getString(R.string.app_warning_notCompatible_maxSdkNoMatch, mApp.maxSdkVersionString, android.os.Build.VERSION.RELEASE);
					break;
				case NOT_AVAILABLE:
					warningResId = R.string.app_warning_notAvailable;
					break;
				case NOT_AVAILABLE_GOTO_MARKET:
					warningResId = R.string.app_warning_notAvailableGoToMarket;
					installButtonResId = R.string.app_button_market;
					break;
				case NOT_AVAILABLE_TRY_MARKET:
					warningResId = R.string.app_warning_notAvailableTryMarket;
					installButtonResId = R.string.app_button_market;
					break;
				case REMOVED_FROM_MARKET:
					warningResId = R.string.app_warning_removedFromMarket;
					break;
				case PURCHASED:
					if (installedStatus == 2) {
						installButtonResId = R.string.app_button_update;						
					} else {
						installButtonResId = R.string.app_button_install;						
					}
					break;
				case PAID_APP_NOT_PURCHASED:
					warningResId = R.string.app_warning_paidAppNotPurchased;
					break;
			}
			// Any non-zero label also becomes mInstallButtonFunction, which decides what onClick
			// does.
			if (installButtonResId != 0) {
				// button
				mInstallButtonFunction = installButtonResId;
				mInstallButton.setText(installButtonResId);
				mInstallButton.setVisibility(View.VISIBLE);
				installNAView.setVisibility(View.GONE);
			} else {				
				// make "not available" text visible instead of button
				mInstallButton.setVisibility(View.GONE);
				// Status 2 shows the "update not available" text, every other status the "install
				// not available" text.
				installNAView.setText(installedStatus == 2 ? R.string.app_button_updateNA : R.string.app_button_installNA);
				installNAView.setVisibility(View.VISIBLE);
			}
			// A formatted warning string wins over a warning resource; with neither the warning
			// box is hidden.
			if(warning != null) {
				appWarningView.setText(warning);
				appWarningContainer.setVisibility(View.VISIBLE);
			} else if (warningResId != 0) {
				appWarningView.setText(warningResId);
				appWarningContainer.setVisibility(View.VISIBLE);
			} else {
				appWarningContainer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Set text and visibility of the uninstall/refund button at the complete
	 * bottom of the app view. Purchased apps can be refund, installed ones
	 * can be uninstalled.
	 * 
	 * @param installed Return value of mApp.getInstalledStatus().
	 */
	private void setTextAndVisibilityOfUninstallRefundButton(int installed) {
		// Shown only with extended info, and never for system apps or this app itself. Refundable
		// and installed gives the uninstall-and-refund label, refundable alone the refund label,
		// installed alone the uninstall label; otherwise hidden.
		int visibility = View.GONE;
		if (mApp.extendedInfoDate != null && !mApp.isInstalledAsSystemApp(this) && !mApp.isMyself(this)) {
			boolean refundable = mApp.isRefundable();
			if (refundable) {
				visibility = View.VISIBLE;
				mUninstallButton.setText(installed > 0 ? R.string.app_uninstallRefund : R.string.app_refund);				
			} else if (installed > 0) {
				visibility = View.VISIBLE;
				mUninstallButton.setText(R.string.app_uninstall);
			}
		}			
		findViewById(R.id.uninstall_container).setVisibility(visibility);
	}

	/**
	 * Starts the download via the installation service, which afterwards
	 * initiates package installation.
	 */
	public static void startDownloadAndInstallation(RenbeRelApp renbeRelApp, Context context, AppVO app) {
		// Static so other screens can start installs; the app is tracked, given a notification ID
		// if it has none, and handed with the download source to the service.
		renbeRelApp.trackPageView("/apps/install/"+app.id);
		if (app.notificationId == -1) {
			app.notificationId = mNotificationId.incrementAndGet();
		}
		boolean apkIsDownloaded = false;
		File file = context.getFileStreamPath(InstallationThread.getFileName(app.id));
		// An APK for this app ID in the app's private files while the app is not installed counts
		// as already downloaded.
		if (file != null && file.exists() && !app.isInstalled(context)) {
			apkIsDownloaded = true;
		}
		Intent intent = new Intent(context, InstallationService.class);
		intent.putExtra(INTENT_KEY_APP, app);
		intent.putExtra(AppActivity.INTENT_KEY_DOWNLOADSOURCE, mDownloadSource);
		context.startService(intent);
		// The service is started either way. The toast is skipped when the APK file of an app
		// that is not installed already exists.
		if (!apkIsDownloaded) {
			Toast.makeText(
				context,
				renbeRelApp.mInstallPackagesGranted ? R.string.installApp_toastDownloadingAndInstalling : R.string.installApp_toastDownloading,
				Toast.LENGTH_LONG
			).show();
		}
	}
	
	/**
	 * Uninstalls specified app.
	 */
	public static void uninstall(Context context, AppVO app, boolean askIfDirect) {
		uninstallViaPackageInstaller(context, app);
	}
	
	private static void uninstallViaPackageInstaller(Context context, AppVO app) {
		// The leftover APK and notification are removed before the system uninstall screen opens,
		// whatever the user then chooses.
		deleteFileAndNotification(context, app);
		Uri uri = Uri.parse("package:"+app.packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		context.startActivity(intent);
	}

	/**
	 * Refund this app.
	 */
	protected void refund() {
		// Refunds are refused with an error dialog while the app is installed or has an
		// installation thread in the service.
		boolean installed = this.mApp.isInstalled(this);
		boolean installing = this.mInstallationService != null && this.mInstallationService.getInstallationThread(this.mApp.id) != null;
		if (installed || installing) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.error);
			alert.setMessage(installed ? R.string.refundApp_appInstalled : R.string.refundApp_appInstalling);
			alert.setNeutralButton(R.string.button_close, null);
			alert.show();
		} else {
			// Cleans up local files, shows the wait dialog, and runs AppRefunder on the pool;
			// refund is also reached from AppRefunder.repeatRequest and packageAction.
			deleteFileAndNotification(this, this.mApp);
			showDialog(ID_DIALOG_REQUESTING_REFUND);
			mRenbeRelApp.trackPageView("/apps/refund/"+this.mAppId);
			Controller.THREAD_POOL.execute(new AppRefunder(ID_DIALOG_REQUESTING_REFUND));
		}
	}
	
	/**
	 * Both steps are skipped when there is nothing to remove: no file, or a notification ID of -1.
	 */
	private static void deleteFileAndNotification(Context context, AppVO app) {
		// delete file if existing
		String fileName = InstallationThread.getFileName(app.id);
		File file = context.getFileStreamPath(fileName);
		if (file != null && file.exists()) {
			file.delete();
		}
		// delete notification if existing
		if (app.notificationId != -1) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(app.notificationId);
		}
	}
	
	@Override
	public void imageLoaded(String imageURL, InputStream imageDataIn) {
		IOUtils.storeImageInCacheAndDisplay(imageURL, imageDataIn, mImageCache, mImageViews, mHandler);
	}
	
	/**
	 * Starts the download and installation.
	 */
	void downloadAndInstallAppInternal() {
		// Binds before starting so this activity's listener attaches as soon as the service is
		// created.
		bindInstallationService();
		startDownloadAndInstallation(mRenbeRelApp, this, mApp);
	}
	
	@Override
	public void onClick(View v) {
		// Each registered view is matched by identity; only test report buttons reach the final
		// else branch.
		if (v == mBackButton) {
			finish();
		} else if (v == mShareButton) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, mApp.localizedUrl);
			startActivity(shareIntent);
		} else if (v == mInstallButton) {
			// Dispatches on the label last shown on the button, not on its text.
			switch (mInstallButtonFunction) {
				case R.string.app_button_install:
				case R.string.app_button_update:
					// For this app itself, the update action is tried first; the break inside the
					// try leaves the switch only when startActivity succeeded.
					if (mApp.isMyself(this)) {
						try {
							startActivity(new Intent(ACTION_UPDATE));
							break;
						} catch (ActivityNotFoundException e) {}						
					}
					// Only first installs go through an external tracking URL; a non-empty URL
					// with the external flag opens the browser and ends the click, and any failure
					// is logged and the normal install continues.
					if (mInstallButtonFunction == R.string.app_button_install
						&& mApp.trackingInfo.installTrackingURL != null
						&& mApp.trackingInfo.installTrackingURL.length() > 0
						&& mApp.trackingInfo.installTrackingExternal)
					{
						try {
							mRenbeRelApp.trackPageView("/outbound/"+mApp.id+"/app/external-tracking-url");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(mApp.trackingInfo.installTrackingURL));
							startActivity(intent);
							// if no exception, go to browser and don't do anything else
							break;
						} catch (Exception e) {
							Log.e(TAG, "Error calling external tracking URL "+mApp.trackingInfo.installTrackingURL, e);
						}
					}
					// With install permission granted and warn-level or unknown permissions, the
					// permissions screen asks first and onActivityResult starts the download.
					if (mRenbeRelApp.mInstallPackagesGranted && mApp.getPermissions(this).hasWarnOrUnknownPermissions()) {
						Intent intent = new Intent(this, AppPermissionsActivity.class);
						intent.putExtra(AppActivity.INTENT_KEY_APP, mApp);
						intent.putExtra(AppActivity.INTENT_KEY_DOWNLOADSOURCE, mDownloadSource);
						startActivityForResult(intent, AppActivity.REQUEST_CODE_PERMISSIONS);
					} else {
						// check if the user has prevented unknown app installation
						boolean installNonMarketAppsActivated = true;
						try {
							installNonMarketAppsActivated = Settings.Secure.getInt(
									mRenbeRelApp.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS
							) == 1;
						} catch (Settings.SettingNotFoundException e) {
							Log.i(InstallationThread.class.getName(), "Unknown setting for Settings.Secure.INSTALL_NON_MARKET_APPS");
						}
						if (!installNonMarketAppsActivated) {
							// The warning dialog's OK button still starts the download.
							mHandler.post(new InstallNonMarketAppsWarning());
						} else {
							downloadAndInstallAppInternal();							
						}
					}
					break;
				// Purchases always pass through the permissions screen; the download source is not
				// sent here.
				case R.string.app_button_buy:
					Intent intent = new Intent(this, AppPermissionsActivity.class);
					intent.putExtra(AppActivity.INTENT_KEY_APP, mApp);
					startActivityForResult(intent, AppActivity.REQUEST_CODE_PERMISSIONS);
					break;
				case R.string.app_button_open:
					// Re-fetched because the package may have been removed since the label was
					// set.
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(this.mApp.packageName);
					if (launchIntent != null) {
						mRenbeRelApp.trackPageView("/apps/launch/"+mAppId);
						startActivity(launchIntent);
					}
					break;
				case R.string.app_button_market:
					mRenbeRelApp.showInGooglePlay(this, mApp.id, mApp.trackingInfo);
					break;
				// Cancelling needs a bound service; without one the click does nothing.
				case R.string.app_button_cancel:
					if (mInstallationService != null) {
						mInstallationService.cancelDownload(this.mApp.id);
					}
					break;
			}
		}  else if (v == mScreenshot0 || v == mScreenshot1) {
			// Index 0 or 1 selects the tapped screenshot; the full-size URLs are passed, not the
			// previews.
			Intent intent = new Intent(this, AppScreenshotsActivity.class);
			intent.putExtra(AppScreenshotsActivity.TRACKING_URL, "/apps/screenshots/"+mAppId);
			intent.putExtra(AppScreenshotsActivity.SELECTED_SCREENSHOT_INDEX, (v == mScreenshot0) ? 0 : 1);
			intent.putExtra(AppScreenshotsActivity.SCREENSHOT_URLS, new String[] { mApp.screenshot0_url, mApp.screenshot1_url });
			startActivity(intent);
		} else if (v == mAllAppsByDeveloperButton) {
			Intent intent = new Intent(AppActivity.this, AppsSearchResultActivity.class);
			intent.putExtra(AppsSearchResultActivity.INTENT_KEY_BACK_BUTTON, "\u00ab "+mApp.title);
			intent.putExtra(AppsSearchResultActivity.INTENT_KEY_OWNER_ID, mApp.ownerId);
			intent.putExtra(AppsSearchResultActivity.INTENT_KEY_OWNER_NAME, mApp.ownerName);
			startActivity(intent);
		} else if (v == mContactWebsiteButton) {
			Uri uri = Uri.parse(mApp.contactWebsite);
			AppWebViewClient.viewUriInBrowser(this, uri, 0);
		} else if (v == mContactEmailButton) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mApp.contactEmail });
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.app_sendEmail)));
		} else if (v == mCommentsButton) {
			// handles both comments and feedback forum for beta testers
			if (!mApp.betaApp) {
				Intent intent = new Intent(this, AppCommentsActivity.class);
				intent.putExtra("appId", mApp.id);
				intent.putExtra("appName", mApp.title);
				intent.putExtra("appHasPrice", mApp.priceMicros != 0);
				intent.putExtra("appIsPurchased", mApp.purchased);
				startActivity(intent);				
			} else {
				Intent intent = new Intent(this, FeedbackThreadActivity.class);
				intent.putExtra("appId", mApp.id);
				intent.putExtra("appName", mApp.title);
				startActivity(intent);				
			}
		} else if (v == mUninstallButton) {
			// Uninstall takes priority; refund runs only when the app is not installed.
			if (mApp.isInstalled(this)) {
				uninstall(this, mApp, true);
			} else {
				refund();
			}
		} else if (v.getTag() instanceof AppVO) {
			// tag equal to similar app, start new activity
			AppVO app = (AppVO) v.getTag();
			// Opens another AppActivity with a back title built from this app and a fixed download
			// source.
			startActivity(AppActivity.getStartIntent(this, app, "\u00ab "+mApp.title, "OTHER:AppCenter:AppActivity"));
		} else {
			// tag equal to test report ID
			int testReportId = ((Integer) v.getTag()).intValue();
			Intent intent = new Intent(this, TestReportActivity.class);
			intent.putExtra(TestReportActivity.INTENT_ID_KEY, testReportId);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The local binder cast relies on the service running in this process; run() then shows
		// any installation already in progress.
		mInstallationService = ((InstallationService.LocalBinder)service).getService();
		mInstallationService.addListener(this);
		if (mApp != null) {
			run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Clears the reference so later null checks skip the service.
		mInstallationService = null;
	}
	
	@Override
	public void onInstallationStatusChanged(String appId, boolean addedOrRemoved) {
		// Events for other apps are ignored; run() is posted because callbacks may arrive off the
		// UI thread.
		if (this.mApp != null && this.mApp.id.equals(appId)) {
			// run() touches the UI, so post it to the UI thread
			mHandler.post(this);
		}
	}

	@Override
	public void run() {
		View appInstallProgress = findViewById(R.id.appInstallProgress);
		// Progress comes from the thread's own AppVO, which holds the download progress.
		InstallationThread thread = mInstallationService == null ? null : mInstallationService.getInstallationThread(this.mApp.id);
		// A finished thread or none counts as finished. The cancel button shows until the thread
		// is installing, so a download can be cancelled only before that.
		boolean finished = thread == null || thread.mStatus == InstallationThread.STATUS_FINISHED;
		appInstallProgress.setVisibility(finished ? View.GONE : View.VISIBLE);
		if (!finished) {
			int status = thread.mStatus;
			AppVO app = thread.mApp;
			// Installing hides the button.
			if (status != InstallationThread.STATUS_INSTALLING) {
				mInstallButtonFunction = R.string.app_button_cancel;				
				mInstallButton.setVisibility(View.VISIBLE);
				mInstallButton.setText(R.string.app_button_cancel);
			} else {
				mInstallButton.setVisibility(View.GONE);
			}
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			TextView progressText = (TextView) findViewById(R.id.progressText);
			showDownloadStatus(status, app, progressBar, progressText, getResources());
			// The uninstall and refund row is hidden while an installation is in progress.
			findViewById(R.id.uninstall_container).setVisibility(View.GONE);
		} else {
			// Once the installation has finished or vanished, the normal button, warning and
			// uninstall state are restored.
			int installedStatus = mApp.getInstalledStatus(mRenbeRelApp);
			setTextOfInstallButtonAndWarning(installedStatus);
			setTextAndVisibilityOfUninstallRefundButton(installedStatus);
		}
	}

	/**
	 * Static so other screens can render the same progress; a status not listed leaves the views
	 * unchanged.
	 */
	public static void showDownloadStatus(int status, AppVO app, ProgressBar progressBar, TextView progressText, Resources resources) {
		switch (status) {
			case InstallationThread.STATUS_WAITING:
				progressBar.setIndeterminate(true);
				progressText.setText(R.string.installApp_status_waiting);
				break;
			case InstallationThread.STATUS_PREPARING:
				progressBar.setIndeterminate(true);
				progressText.setText(R.string.installApp_status_preparing);
				break;
			case InstallationThread.STATUS_DOWNLOADING:
				// Percent of bytes downloaded: 5,242,880 of 10,485,760 gives 50; the progress is
				// multiplied before the integer division so the result is not truncated to 0.
				int percentage = (int) (app.downloadProgress * 100L / app.size);
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgress(percentage);
				progressText.setText(resources.getString(R.string.installApp_status_downloading, String.valueOf(percentage), printSize(app.downloadProgress), printSize(app.size)));
				break;
			case InstallationThread.STATUS_INSTALLING:
				progressBar.setIndeterminate(true);
				progressText.setText(R.string.installApp_status_installing);
				break;						
		}
	}
	
	/**
	 * Uses binary units; 512 gives "512 B", 1536 gives "1 KB" because of integer division, and
	 * 5,767,168 gives "5.50 MB". The decimal mark follows the default locale.
	 */
	public static String printSize(long bytes) {
		if (bytes < 1024) {
			return ""+bytes+" B";
		}
		if (bytes < 1024*1024) {
			return ""+(bytes / 1024)+" KB";
		}
		if (bytes < 1024*1024*1024) {
			return String.format("%.2f MB", bytes / (1024f * 1024));
		}
		return String.format("%.2f GB", bytes / (1024f * 1024 * 1024));
	}

	/** Updates app details from web. */
	protected class AppUpdater extends AbsCommAsync {

		protected AppUpdater() {
			super(mRenbeRelApp, mHandler, mProgressViewController, null);
		}
	
		@Override
		protected String createQueryForURL(String language) {
			return "app-gai";
		}
	
		@Override
		protected ArrayList<NameValuePair> getPostParams(String language) {
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			addSelectedCurrency(nvps);
			nvps.add(new BasicNameValuePair("pname", mAppId));
			return nvps;
		}
	
		@Override
		protected void handleResult(JSONObject json) throws Exception {
			// Builds the app from JSON when none was passed in, then loads details into it and
			// caches it, all under the lock so updateView does not see a half-filled app.
			synchronized (updateLock) {
				if (mApp == null) {
					mApp = new AppVO(json);
				}
				mApp.loadExtendedInfo(json);
				mAppDetailsCache.put(mAppId, mApp);
			}
			// The ad decision is made here, then the ad refresh and the view refresh are posted to
			// the UI thread in that order.
			detectShowAd();
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.SHOW_HIDE_AD, AppActivity.this));
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, AppActivity.this));
		}

	}

	/** Refunds an app. */
	protected class AppRefunder extends AbsCommSync {

		protected AppRefunder(int dialogId) {
			super(dialogId, AppActivity.this, mHandler);
		}
		
		@Override
		protected String createQueryForURL() {
			return "app-ref";
		}
	
		@Override
		protected ArrayList<NameValuePair> getPostParams() {
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("appId", mAppId));
			return nvps;
		}

		@Override
		protected void handleResult(JSONObject json) throws Exception {
			// Purchase data is cleared before the status is checked, so the view shows the app as
			// not purchased even when the server reports a failure.
			synchronized (updateLock) {
				mApp.purchased = false;
				mApp.refundableUntil = 0;
			}
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, AppActivity.this));
			String status = json.getString("status");
			if (status.equals("ok")) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						String message = getResources().getString(R.string.refundApp_success, mApp.title);
						Toast.makeText(AppActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});
			} else {
				// A status other than "ok" is handed to MainThreadTaskRunner to report on the UI
				// thread.
				mHandler.post(new MainThreadTaskRunner(AppActivity.this, status));
			}
		}

		@Override
		public void repeatRequest() {
			// Repeating goes through refund() again, so the installed and installing checks run
			// once more.
			AppActivity.this.refund();
		}
	}
	
	/**
	 * Warns that installs from unknown sources are disabled; OK proceeds with the download anyway,
	 * while cancelling the dialog installs nothing.
	 */
	protected class InstallNonMarketAppsWarning implements Runnable, android.content.DialogInterface.OnClickListener {
		
		public void run() {
			AlertDialog.Builder nonMarketAppsWarnDialog = new AlertDialog.Builder(AppActivity.this);
			nonMarketAppsWarnDialog.setTitle(R.string.app_name);
			nonMarketAppsWarnDialog.setMessage(R.string.installMessageUnkownSourceSetting);
			nonMarketAppsWarnDialog.setCancelable(true);
			nonMarketAppsWarnDialog.setNeutralButton(R.string.button_ok, this);
			nonMarketAppsWarnDialog.show();
		}

		public void onClick(DialogInterface dialog, int which) {
			downloadAndInstallAppInternal();
			dialog.dismiss();
		}
		
	}
	
	// convenience methods for similar methods often used
	
	/**
	 * Creates an intent to show the given app.
	 */
	public static Intent getStartIntent(Context context, AppVO app, String backButtonTitle, String downloadSource) {
		Intent intent = new Intent(context, AppActivity.class);
		intent.putExtra(INTENT_KEY_APP, app);
		intent.putExtra(INTENT_KEY_BACK_BUTTON_TITLE, backButtonTitle);
		intent.putExtra(INTENT_KEY_DOWNLOADSOURCE, downloadSource);
		return intent;
	}

	/**
	 * Creates an intent to show the app with the given ID.
	 */
	public static Intent getStartIntent(Context context, String appId, String backButtonTitle, String downloadSource) {
		Intent intent = new Intent(context, AppActivity.class);
		intent.putExtra(INTENT_KEY_APP_ID, appId);
		intent.putExtra(INTENT_KEY_BACK_BUTTON_TITLE, backButtonTitle);
		intent.putExtra(INTENT_KEY_DOWNLOADSOURCE, downloadSource);
		return intent;		
	}

	/**
	 * Like the ID-only getStartIntent, but starts the activity directly for a result with request
	 * code 0.
	 */
	public static void start(Activity context, String appId, String backButtonTitle, String downloadSource) {
		Intent intent = new Intent(context, AppActivity.class);
		intent.putExtra(INTENT_KEY_APP_ID, appId);
		intent.putExtra(INTENT_KEY_BACK_BUTTON_TITLE, backButtonTitle);
		intent.putExtra(INTENT_KEY_DOWNLOADSOURCE, downloadSource);
		context.startActivityForResult(intent, 0);
	}
	
	@Override
	public void packageAction(String action, String packageName) {
		updateView();
		if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && mApp != null && packageName.equals(mApp.id) && mApp.isRefundable()) {
			refund();
		}
	}
	
}
