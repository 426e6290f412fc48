/*
 * Builds the top-apps recommendations tab from cached database rows for the current language. It
 * skips installed apps, puts up to two or three promo badges in a top row and up to twenty entries
 * in a list below. A background updater runs on the shared thread pool when the data is older than
 * five minutes, on an explicit reload, or on a package change while resumed; the mUpdating flag
 * keeps it to one run at a time. Images that are not cached yet are queued, and imageLoaded caches
 * them, shows them and writes them back to the database. Three inner Runnable dialogs show a
 * partner notice, a promotion or an update offer and store the user's choice.
 */
package de.renberel.app.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.util.AppsBlogTestAOTWUpdater;
import de.renberel.app.util.EventTracker;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.app.util.PackageListener;
import de.renberel.app.vo.AppVO;
import de.renberel.app.vo.TrackingInfoVO;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Also serves as the click listener for every rendered app, the image-load callback for its queue
 * and the package listener registered between onResume and onPause.
 */
public class AppsRecommendationsController extends Controller
		implements View.OnClickListener, OnImageLoadedListener, PackageListener {
	public static final int APP_OF_THE_WEEK_NOTIFICATION_ID = 9999989;
	public static final int BLOG_ENTRY_NOTIFICATION_ID = 9999987;
	public static final int TEST_REPORT_NOTIFICATION_ID = 9999988;
	public static final int APP_RECOMMENDATION_NOTIFICATION_ID = 9999986;
	/**
	 * 5 * 60000 ms = 300,000 ms, so data counts as stale after five minutes.
	 */
	public static final long APPS_UPDATE_INTERVAL = 5 * 60000;
	/**
	 * Limits only the lower list. Promo badges and skipped installed apps do not count toward it.
	 */
	private static final int MAX_IN_LIST_BELOW_PROMOS = 20;
	/**
	 * One shared params instance, reused by every promo badge container.
	 */
	private static final ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is added to the current time when a partner
	 * notice is put off.
	 */
	private static final long DEFER_PERIOD = 1000 * 60 * 60 * 24;
	

	/**
	 * Recomputed on each non-empty render. onConfigurationChanged compares against it to decide
	 * whether a re-render is needed.
	 */
	private int mMaxPromoBadges = 0;
	/**
	 * Consumed by the next non-empty render. mGoneToMyAppsOnce then stops it from being set again.
	 */
	protected boolean mGoToMyApps = false;
	protected boolean mGoneToMyAppsOnce = false;
	/**
	 * Forces the next updateView into the empty/loading state even when rows exist. The empty
	 * branch clears it again.
	 */
	protected boolean mShowLoadingOnce = false;
	/**
	 * Replaced with a fresh map on each non-empty render and locked while it is filled. The image
	 * helpers and imageLoaded use it to find the views that wait for a URL.
	 */
	private HashMap<String, ImageView> mImageViews;
	/**
	 * When true, the next non-empty render skips view tracking.
	 */
	private boolean mDontTrackViewsInNextUpdate = false;
	protected final ProgressViewController mProgressViewController;
	protected ImageLoaderQueue mImageLoaderQueue;
	private final LRUCache<byte[]> mImageCache;

	/**
	 * mMainActivity must be assigned first, because the progress controller and the image cache
	 * are both taken from it. registerListeners runs last, once every field is set.
	 */
	public AppsRecommendationsController(MainActivity activity, DbAdapter dbAdapter) {
		mMainActivity = activity;

		mProgressViewController = new ProgressViewController(mMainActivity,
				mHandler, R.id.appsRecommendationsEmptyWaitIcon,
				R.id.appsRecommendationsEmptyText, -1);

		mDbAdapter = dbAdapter;

		// The queue reports finished downloads back to this controller through imageLoaded.
		mImageLoaderQueue = new ImageLoaderQueue(THREAD_POOL, this);
		mImageCache = mMainActivity.mApp.mImageCache;

		registerListeners();
		
	}

	/**
	 * The immediate updateView shows cached data at once. A background refresh starts only if the
	 * stored timestamp is older than APPS_UPDATE_INTERVAL.
	 */
	@Override
	public void tabSelected(boolean tabChanged) {
		if (tabChanged) {
			mMainActivity.mApp
					.trackMainActivityPageView("/apps/top-apps");
		}
		// Compares the current time with the first element of the pair from
		// getLastUpdateLocalAndServer. For example, a timestamp 400,000 ms old exceeds 300,000, so
		// an update is needed.
		boolean updateNeeded = (System.currentTimeMillis() - getLastUpdateLocalAndServer()[0] > APPS_UPDATE_INTERVAL);
		if (updateNeeded || !tabChanged) {
			// Set before the immediate redraw so the stale content shown while refreshing, or a
			// refresh without a tab change, is not counted as viewed; updateView clears the flag
			// only when it renders a non-empty list.
			mDontTrackViewsInNextUpdate = true;
		}
		updateView();
		// compareAndSet lets only the caller that flips mUpdating from false to true start an
		// updater. A second call while one is in progress starts nothing.
		if (updateNeeded && mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new AppsBlogTestAOTWUpdater(
					mMainActivity.mApp, mHandler, mProgressViewController,
					mUpdating, this, false));
		}
	}

	@Override
	protected long[] getLastUpdateLocalAndServer() {
		String language = mMainActivity.mApp.mPreferences.mLanguage;
		return mDbAdapter.getAppsRecommendationsLastUpdate(language);
	}

	@Override
	public void onResume() {
		// Paired with onPause, so package broadcasts reach packageAction only while the activity
		// is resumed.
		mMainActivity.mApp.mPackageBroadcastReceiver.addListener(this);
	}

	@Override
	public void onPause() {
		mMainActivity.mApp.mPackageBroadcastReceiver.removeListener(this);
	}
	
	public void showLoadingOnce() {
		mShowLoadingOnce = true;
	}

	@Override
	public void updateView() {
		SharedPreferences settings = mMainActivity.getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean skinJustChanged = settings.getBoolean("dsjc", false);
		// Right after a skin switch the stored flag is read as its opposite, so this render uses
		// the other skin.
		if (skinJustChanged) {
			darkSkin = !darkSkin;
		}
		LinearLayout appsLayoutTop = (LinearLayout) mMainActivity.findViewById(R.id.appsRecommendationsTop);
		LinearLayout appsLayout = (LinearLayout) mMainActivity.findViewById(R.id.appsRecommendations);
		View emptyView = mMainActivity.findViewById(R.id.appsRecommendationsEmpty);
		appsLayoutTop.removeAllViews();
		appsLayout.removeAllViews();

		String language = mMainActivity.mApp.mPreferences.mLanguage;
		Cursor cursor = mDbAdapter.fetchAllAppsRecommendations(language);
		// Short-circuit order matters: cursor is checked for null before moveToFirst, and
		// moveToFirst also places the cursor on the first row for the loop.
		boolean empty = ((cursor == null) || (!cursor.moveToFirst()) || mShowLoadingOnce);
		if (!empty) {
			emptyView.setVisibility(View.GONE);

			Resources r = mMainActivity.getResources();
			DisplayMetrics metrics = r.getDisplayMetrics();
			// Sizes are in density-independent units. At density 2.0 a badge is 288x192 px and the
			// gap is 20 px.
			int promoBadgeWidth = (int) (144 * metrics.density);
			int promoBadgeHeight = (int) (96 * metrics.density);
			int paddingDP = (int) (10 * metrics.density);
			// Screen width in dp picks the badge limit. A 1080 px screen at density 3.0 is 360 dp,
			// giving 2 badges. A 1280 px screen at density 1.0 is 1280 dp, giving 3.
			int screenWidthDP = (int) (metrics.widthPixels / metrics.density);
			mMaxPromoBadges = (screenWidthDP > 480) ? 3 : 2;
			int promoBadges = 0;
			int currentAppsListEntries = 0;
			
			int head_text_color = 0;
			if (darkSkin) {
				head_text_color = mMainActivity.getResources().getColor(R.color.head_text_dark);
			} else {
				head_text_color = mMainActivity.getResources().getColor(R.color.head_text_default);
			}
			mImageViews = new HashMap<String, ImageView>();
			ArrayList<String> appIds = new ArrayList<String>();
			// Holds the lock on the new map while views are registered in it, so image callbacks
			// that lock the same map wait until the layout is built.
			synchronized (mImageViews) {
				RenbeRelApp app = mMainActivity.mApp;
				while ((currentAppsListEntries < MAX_IN_LIST_BELOW_PROMOS)
						&& (!cursor.isAfterLast())) {
					AppVO vo = new AppVO(cursor);
					// Installed apps are skipped without counting toward either limit. The cursor
					// still has to advance before continue, or the loop would not move on.
					if (vo.isInstalled(mMainActivity)) {
						cursor.moveToNext();
						continue;
					}
					// Collected for both promo and list entries, so view tracking covers
					// everything shown.
					appIds.add(vo.id);

					// An app becomes a promo badge only while badge slots remain and it has a
					// badge URL. Otherwise it falls through to the list, including badge apps
					// after the slots run out.
					if (promoBadges < mMaxPromoBadges && vo.promoBadgeUrl != null) {
						ImageView promoBadge = new ImageView(mMainActivity);
						promoBadge.setLayoutParams(new ViewGroup.LayoutParams(
								promoBadgeWidth, promoBadgeHeight));
						promoBadge.setScaleType(ImageView.ScaleType.FIT_XY);
						TextView captionView = new TextView(mMainActivity);
						captionView.setLayoutParams(new ViewGroup.LayoutParams(
								promoBadgeWidth,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						captionView.setGravity(Gravity.CENTER_HORIZONTAL);
						captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						captionView.setTypeface(captionView.getTypeface(),
								Typeface.BOLD);
						captionView.setTextColor(head_text_color);
						captionView.setText(vo.title);
						TextView priceView = new TextView(mMainActivity);
						priceView.setLayoutParams(new ViewGroup.LayoutParams(
								promoBadgeWidth,
								ViewGroup.LayoutParams.WRAP_CONTENT));
						priceView.setGravity(Gravity.CENTER_HORIZONTAL);
						priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
						priceView.setTextColor(head_text_color);
						priceView.setText(vo.getPriceStr(app.getResources(),
								app.mPreferences.showOriginalCurrency(), true));
						LinearLayout promoBadgeContainer = new LinearLayout(
								mMainActivity);
						promoBadgeContainer.setLayoutParams(WRAP_CONTENT);
						promoBadgeContainer.setOrientation(LinearLayout.VERTICAL);
						// The AppVO tag is what onClick reads to know which app was tapped.
						promoBadgeContainer.setTag(vo);
						promoBadgeContainer.setOnClickListener(this);
						promoBadgeContainer.addView(promoBadge);
						promoBadgeContainer.addView(captionView);
						// App-of-the-week badges get an extra label above the price, and the price
						// gets fixed colors.
						if (vo.appOfTheWeek) {
							priceView.setBackgroundColor(0xFFC50C1E);
							priceView.setTextColor(
								mMainActivity.getResources().getColor(R.color.main_text_dark));
							TextView appOfTheWeekTextView = new TextView(mMainActivity);
							appOfTheWeekTextView.setLayoutParams(new ViewGroup.LayoutParams(
									promoBadgeWidth,
									ViewGroup.LayoutParams.WRAP_CONTENT));
							appOfTheWeekTextView.setGravity(Gravity.CENTER_HORIZONTAL);
							appOfTheWeekTextView.setTypeface(captionView.getTypeface(),
									Typeface.BOLD);
							appOfTheWeekTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
							appOfTheWeekTextView.setBackgroundColor(0xFF5A737F);
							appOfTheWeekTextView.setTextColor(
									mMainActivity.getResources().getColor(R.color.main_text_dark));
							appOfTheWeekTextView.setText(app.getResources().getString(R.string.appOfTheWeek));
							promoBadgeContainer.addView(appOfTheWeekTextView);
						}
						promoBadgeContainer.addView(priceView);

						// The separator goes before every badge except the first, so gaps sit only
						// between badges.
						if (promoBadges > 0) {
							ImageView separator = new ImageView(mMainActivity);
							separator.setLayoutParams(new ViewGroup.LayoutParams(
									paddingDP, ViewGroup.LayoutParams.WRAP_CONTENT));
							appsLayoutTop.addView(separator);
						}
						appsLayoutTop.addView(promoBadgeContainer);
						// Badge bytes already stored with the row go straight into the cache and
						// the view. Otherwise the helper shows a cached image or queues a download
						// that later arrives in imageLoaded.
						if (vo.promoBadgeData != null) {
							IOUtils.storeImageInCacheAndDisplay(vo.promoBadgeUrl, vo.promoBadgeData, mImageCache, promoBadge, null);
						} else {
							IOUtils.displayImageOrAddToQueue(vo.promoBadgeUrl, promoBadge, mImageCache, mImageLoaderQueue, mImageViews);
						}
						promoBadges++;

					} else {
						IOUtils.addDivider(appsLayout, mMainActivity, false);
						// List rows are built by the AppVO itself, using the same cache, view map
						// and queue as the badges.
						View appLayout = vo.toView(mMainActivity, app,
								mImageCache, mImageViews, mImageLoaderQueue, darkSkin);
						appLayout.setOnClickListener(this);
						appsLayout.addView(appLayout);
						currentAppsListEntries++;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			// Tracking is skipped once after a stale or non-tab-change redraw or a configuration
			// change, then re-armed for the next render.
			if (!mDontTrackViewsInNextUpdate) {
				EventTracker.trackMultipleViewsOnlyInstalls(appIds,
						mMainActivity.mApp);
			}
			mDontTrackViewsInNextUpdate = false;
			// Runs only after a non-empty render. In the empty branch the request stays pending
			// for a later render.
			if (mGoToMyApps) {
				mGoToMyApps = false;
				mGoneToMyAppsOnce = true;
				
				// Switches the apps sub-navigation to position 3, once per controller lifetime.
				mMainActivity.mAppsController.appsSubNav.setSelection(3);

			}
		} else {
			emptyView.setVisibility(View.VISIBLE);

			if (cursor != null) {
				cursor.close();
			}
			mShowLoadingOnce = false;
		}

	}

	@Override
	public void reloadContent() {
		mMainActivity.mApp.trackMainActivityPageView("/apps/top-apps");
		if (mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new AppsBlogTestAOTWUpdater(mMainActivity.mApp,
					mHandler, mProgressViewController, mUpdating, this, false));
		}
	}

	@Override
	public void onClick(View v) {
		// Casts the tag without checking, so every view given this listener must carry an AppVO.
		AppVO vo = (AppVO) v.getTag();
		// Only apps with an assetId of -1 whose tracking info asks for it go to the store app, and
		// only when that app is installed. All others open the in-app detail screen.
		if ((vo.assetId == -1) && vo.trackingInfo.fromRecommendationsToGooglePlay && mMainActivity.mApp.mMarketInstalled) {
			mMainActivity.mApp.showInGooglePlay(mMainActivity, vo.id, vo.trackingInfo);
		} else {
			Intent launchApp = AppActivity.getStartIntent(mMainActivity, vo,
					mMainActivity.getResources()
							.getString(R.string.apps_backToTopApps),
					"POOL:AppCenter:AppsRecommendationsController");
			mMainActivity.startActivityForResult(launchApp, 0);
		}
	}

	@Override
	public void imageLoaded(String imageURL, InputStream imageDataIn) {
		// The helper returns the stored bytes, or null on failure. In that case nothing is written
		// to the database.
		byte[] imageData = IOUtils.storeImageInCacheAndDisplay(imageURL,
				imageDataIn, mImageCache, mImageViews, mHandler);
		if (imageData != null) {
			// The same bytes are offered to both the icon and the promo badge columns, because a
			// loaded URL can be either kind of image.
			mDbAdapter.updateAppRecommendationIcon(imageURL, imageData);
			mDbAdapter.updateAppRecommendationPromoBadge(imageURL, imageData);
		}
	}

	@Override
	public void packageAction(String action, String packageName) {
		// Passing false marks the redraw as untracked and still starts a refresh if the data is
		// stale. The redraw also drops an app that was just installed.
		tabSelected(false);
	}

	/**
	 * Re-renders only when a rotation or resize moves the screen across 480 dp. The redraw is not
	 * tracked, because the same apps are shown again.
	 */
	public void onConfigurationChanged() {
		DisplayMetrics metrics = mMainActivity.getResources()
				.getDisplayMetrics();
		int screenWidthDP = (int) (metrics.widthPixels / metrics.density);
		int newMaxPromoBadge = (screenWidthDP > 480) ? 3 : 2;
		if (newMaxPromoBadge != mMaxPromoBadges) {
			mDontTrackViewsInNextUpdate = true;
			updateView();
		}
	}

	/**
	 * Has no effect once the jump has already happened.
	 */
	public void activateGoToMyAppsWhenShownFirst() {
		if (!mGoneToMyAppsOnce) {
			mGoToMyApps = true;
		}
	}

	/**
	 * Implements Runnable so it can be handed to a handler. run builds and shows the dialog, so it
	 * has to execute on the UI thread of mMainActivity. The id keys the stored decision.
	 */
	public class PartnerNotificationDialog implements Runnable,
			View.OnClickListener, DialogInterface.OnCancelListener {
		private final int id;
		private final String mTextTop;
		private final Bitmap mImageBitmap;
		private final String mTextBottom;
		private final String mUrl;
		private final String mAppId;
		private final TrackingInfoVO mTrackingInfo;
		private final String mOkText;
		private final String mLaterText;
		private final String mNoText;

		public PartnerNotificationDialog(int id, String textTop,
				Bitmap imageBitmap, String textBottom, String url, String appId,
				TrackingInfoVO trackingInfo, String okText, String laterText,
				String noText) {
			super();
			this.id = id;
			mTextTop = textTop;
			mImageBitmap = imageBitmap;
			mTextBottom = textBottom;
			mUrl = url;
			mAppId = appId;
			mTrackingInfo = trackingInfo;
			mOkText = okText;
			mLaterText = laterText;
			mNoText = noText;
		}

		private Dialog mPartnerNotificationDialog;

		private Button mOkButton;

		private Button mLaterButton;

		private Button mNoButton;

		@Override
		public void run() {
			mPartnerNotificationDialog = new Dialog(mMainActivity);
			mPartnerNotificationDialog
					.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mPartnerNotificationDialog.setContentView(R.layout.partner_dialog);
			mPartnerNotificationDialog.setCancelable(true);

			TextView messageTextTop = (TextView) mPartnerNotificationDialog
					.findViewById(R.id.partnerDialogMessage1);
			// Missing or empty texts, a missing image and a missing later-label hide their views
			// instead of leaving blank space.
			if (mTextTop != null && mTextTop.length() > 0) {
				messageTextTop.setText(mTextTop);
			} else {
				messageTextTop.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView) mPartnerNotificationDialog
					.findViewById(R.id.partnerDialogImage);
			if (mImageBitmap != null) {
				imageView.setImageBitmap(mImageBitmap);
			} else {
				imageView.setVisibility(View.GONE);
			}
			TextView messageTextBottom = (TextView) mPartnerNotificationDialog
					.findViewById(R.id.partnerDialogMessage2);
			if (mTextBottom != null && mTextBottom.length() > 0) {
				messageTextBottom.setText(mTextBottom);
			} else {
				messageTextBottom.setVisibility(View.GONE);
			}

			mOkButton = (Button) mPartnerNotificationDialog
					.findViewById(R.id.partnerDialogOpenPageButton);
			mOkButton.setText(mOkText);
			mOkButton.setOnClickListener(this);

			mLaterButton = (Button) mPartnerNotificationDialog
					.findViewById(R.id.partnerDialogLaterButton);
			if (mLaterText != null && mLaterText.length() > 0) {
				mLaterButton.setText(mLaterText);
				mLaterButton.setOnClickListener(this);
			} else {
				mLaterButton.setVisibility(View.GONE);
			}

			mNoButton = (Button) mPartnerNotificationDialog
					.findViewById(R.id.partnerDialogCancelButton);
			mNoButton.setText(mNoText);
			mNoButton.setOnClickListener(this);

			mPartnerNotificationDialog.setOnCancelListener(this);
			mPartnerNotificationDialog.show();

		}

		@Override
		public void onCancel(DialogInterface dialog) {
			onClick(mLaterButton);
		}

		@Override
		public void onClick(View v) {
			if (v == mOkButton) {
				mDbAdapter.addUpdatePartnerNotification(id, Long.MAX_VALUE);
				mPartnerNotificationDialog.dismiss();

				// No app id means the notice points to a web page. Otherwise it opens the app, in
				// the store or in the app's own detail screen.
				if (mAppId == null || mAppId.equals("")) { // redirect to url
					openUrl(mUrl);
				} else { // open app info
					if (mTrackingInfo.fromRecommendationsToGooglePlay && mMainActivity.mApp.mMarketInstalled) {
						mMainActivity.mApp.showInGooglePlay(mMainActivity, mAppId, mTrackingInfo);
					} else {
						String backtext = mMainActivity.getResources()
								.getString(R.string.a_back);
						AppActivity.start(mMainActivity, mAppId,
								backtext, "APP_NOTIFICATION:AppCenter:AppsRecommendationsController:Popup");
					}
				}
			} else if (v == mLaterButton) {
				mDbAdapter.addUpdatePartnerNotification(id,
						System.currentTimeMillis() + DEFER_PERIOD);
				mPartnerNotificationDialog.dismiss();

			} else if (v == mNoButton) {
				mDbAdapter.addUpdatePartnerNotification(id, Long.MAX_VALUE);
				mPartnerNotificationDialog.dismiss();

			}

		}

		private void openUrl(String url) {
			// Create the intent to launch the system web browser.
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));

			mMainActivity.startActivity(browserIntent);

		}
	}

	/**
	 * Same Runnable pattern as the partner dialog, for a stored app promotion keyed by mPromoId.
	 */
	public class PromoDialog implements Runnable, View.OnClickListener,
			DialogInterface.OnCancelListener {
		private final int mPromoId;
		private final String mAppId;
		private final TrackingInfoVO mTrackingInfo;
		private final Bitmap mImageBitmap;
		private final String mMessage1;
		private final String mMessage2;
		private final int mSubmitButtonResId;
		private final int mTitleResId;
		private final String mDownloadSource;

		public PromoDialog(int promoId, String appId,
				TrackingInfoVO trackingInfo, Bitmap imageBitmap,
				String message1, String message2, int titleResId,
				int submitButtonResId, String downloadSource) {

			super();
			mPromoId = promoId;
			mAppId = appId;
			mTrackingInfo = trackingInfo;
			mImageBitmap = imageBitmap;
			mMessage1 = message1;
			mMessage2 = message2;
			mSubmitButtonResId = submitButtonResId;
			mTitleResId = titleResId;
			mDownloadSource = downloadSource;
		}

		private Dialog mPromoDialog;
		private Button mSubmitButton;
		private Button mDeferButton;
		private Button mCancelButton;

		@Override
		public void run() {
			mPromoDialog = new Dialog(mMainActivity);
			mPromoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mPromoDialog.setContentView(R.layout.promo_dialog);
			mPromoDialog.setCancelable(true);
			mPromoDialog.setTitle(R.string.promoTitle);

			TextView messageText1 = (TextView) mPromoDialog
					.findViewById(R.id.promoMessage1);
			messageText1.setText(mMessage1);
			ImageView imageView = (ImageView) mPromoDialog
					.findViewById(R.id.promoImage);
			// With no bitmap the image view keeps whatever the layout gives it, unlike the partner
			// dialog, which hides it.
			if (mImageBitmap != null) {
				imageView.setImageBitmap(mImageBitmap);
			}
			TextView messageText2 = (TextView) mPromoDialog
					.findViewById(R.id.promoMessage2);
			messageText2.setText(mMessage2);

			TextView titleView = (TextView) mPromoDialog
					.findViewById(R.id.promoTitleView);
			titleView.setText(mTitleResId);

			mSubmitButton = (Button) mPromoDialog
					.findViewById(R.id.promoSubmitButton);
			mSubmitButton.setText(mSubmitButtonResId);
			mSubmitButton.setOnClickListener(this);

			mDeferButton = (Button) mPromoDialog
					.findViewById(R.id.promoDeferButton);
			mDeferButton.setOnClickListener(this);

			mCancelButton = (Button) mPromoDialog
					.findViewById(R.id.promoCancelButton);
			mCancelButton.setOnClickListener(this);

			mPromoDialog.setOnCancelListener(this);
			mPromoDialog.show();

		}

		void dismissDialog() {
			mPromoDialog.dismiss();
		}

		/**
		 * mTrackingInfo may be null here. The store path is chosen only when it is present, asks
		 * for it and the store app is installed. The promotion row is deleted only on the in-app
		 * path.
		 */
		void goToApp() {
			if (mTrackingInfo != null && mTrackingInfo.fromRecommendationsToGooglePlay && mMainActivity.mApp.mMarketInstalled) {
				mMainActivity.mApp.showInGooglePlay(mMainActivity, mAppId, mTrackingInfo);
			} else {
				
				String backtext = mMainActivity.getResources().getString(R.string.a_back);
				AppActivity.start(mMainActivity, mAppId, backtext, mDownloadSource);

				mDbAdapter.deleteAppPromotion(mPromoId);
			}
		}

		@Override
		public void onClick(View v) {
			if (v == mSubmitButton) {
				goToApp();
				dismissDialog();
			} else if (v == mDeferButton) {
				mDbAdapter.addUpdateAppPromotion(mPromoId, new Date().getTime(), false);
				dismissDialog();

			} else if (v == mCancelButton) {
				mDbAdapter.addUpdateAppPromotion(mPromoId,  new Date().getTime(), true);
				dismissDialog();

			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			onClick(mDeferButton);
		}
	}

	/**
	 * Offers an update of this app. Its run method must execute on the UI thread like the other
	 * dialogs.
	 */
	public class UpdateRequestDialog implements Runnable,
			DialogInterface.OnClickListener, View.OnClickListener {
		private final String newVersionString;

		private final String changeLogURL;

		public UpdateRequestDialog(String newVersionString,
				String changeLogURL) {
			this.newVersionString = newVersionString;
			this.changeLogURL = changeLogURL;
		}

		@Override
		public void run() {
			Resources r = mMainActivity.getResources();
			String updateMessage = r.getString(
					R.string.updateAppCenterAvailable, newVersionString);

			AlertDialog.Builder builder;

			builder = new AlertDialog.Builder(mMainActivity);

			builder.setTitle(R.string.app_name);

			// Without a change-log URL a plain message is shown. With one, a custom view adds a
			// button that opens the URL.
			if (changeLogURL == null) {
				builder.setMessage(updateMessage);
			} else {
				View updateWithChangeLogView = View.inflate(mMainActivity,
						R.layout.update_with_cl, null);
				TextView updateMessageField1 = (TextView) updateWithChangeLogView
						.findViewById(R.id.updateMessageField1);
				updateMessageField1.setText(updateMessage);
				Button changeLogButton = (Button) updateWithChangeLogView
						.findViewById(R.id.updateButton);
				changeLogButton.setOnClickListener(this);
				builder.setView(updateWithChangeLogView);
			}

			builder.setCancelable(true);

			builder.setPositiveButton(R.string.updateAppCenterInstall, this);
			// A null listener means the negative button only closes the dialog.
			builder.setNegativeButton(R.string.updateAppCenterCancel, null);

			builder.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String backtext = mMainActivity.getResources().getString(
					R.string.a_back);
			AppActivity.start(mMainActivity, mMainActivity.getPackageName(),
					backtext, "OTHER:AppCenter:UpdateDialog");
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(changeLogURL));
			mMainActivity.startActivity(intent);
		}

	}
}
