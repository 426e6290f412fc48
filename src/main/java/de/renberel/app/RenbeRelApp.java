/*
 * Builds, once per process, the settings, server connection, database, caches and event tracker
 * that screens reach through getApplication(). onCreate reads the partner id, the first app to
 * show and the server address from the raw customization properties, and records facts about the
 * device: own version, install permission, small screen and whether the market app package is
 * present. It also registers a package receiver whose ADDED event passes a kept install referrer
 * to the app that was just installed. addToReferrerMap therefore has to run before that install
 * finishes. The referrer map is guarded by its own lock, so adding and removing never interleave.
 */
package de.renberel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import de.renberel.app.db.DbAdapter;
import de.renberel.app.util.AccountPrefs;
import de.renberel.app.util.Communicator;
import de.renberel.app.util.EventTracker;
import de.renberel.app.util.LRUCache;
import de.renberel.app.util.PackageBroadcastReceiver;
import de.renberel.app.util.PackageListener;
import de.renberel.app.util.Preferences;
import de.renberel.app.util.StorageSettings;
import de.renberel.app.vo.AppVO;
import de.renberel.app.vo.TrackingInfoVO;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * The application: builds the settings, the server connection, the database and the caches that
 * every screen reads from it. The partner id, the first app to show and the server address come
 * from raw/customization.
 */
public class RenbeRelApp extends Application {

	private static final String TAG = RenbeRelApp.class.getSimpleName();

	public Preferences mPreferences;
	public AccountPrefs mAccountPrefs;
	public Communicator mCommunicator;
	public DbAdapter mDbAdapter;
	public final LRUCache<byte[]> mImageCache = new LRUCache<byte[]>(60);
	public final LRUCache<AppVO> mAppDetailsCache = new LRUCache<AppVO>(30);
	public final PackageBroadcastReceiver mPackageBroadcastReceiver = new PackageBroadcastReceiver();
	public StorageSettings mStorageSettings;
	public EventTracker mTracker;
	public final HashSet<String> mSyncsRequested = new HashSet<String>();

	public boolean mInstallPackagesGranted;
	public int mDeviceSdk = Build.VERSION.SDK_INT;
	public boolean mQvga;
	public boolean mMarketInstalled;
	public boolean mDisplayMarketAppsInLists;
	public boolean mDisplayMarketAppsInSearchResult;
	public String mShowFirstAppId;
	public String mPartnerId;
	public String mVersionName;
	public int mVersionCode;

	/**
	 * Maps a package name to its install referrer. addToReferrerMap fills it and
	 * sendInstallReferrer drains it, and every access synchronizes on the map itself.
	 */
	private final HashMap<String, String> mReferrers = new HashMap<String, String>();
	/**
	 * Holds the last path passed to trackMainActivityPageView, so it can be replayed later. It
	 * stays null until the first such call.
	 */
	private String mLastMainActivityPageView;

	@Override
	public void onCreate() {
		super.onCreate();
		final Properties customization = new Properties();
		// A missing or unreadable customization resource is only logged. The Properties then stay
		// empty, so partnerId and showFirstAppId become null and the Communicator gets a null
		// server.
		try {
			final InputStream in = getResources().openRawResource(R.raw.customization);
			customization.load(in);
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "customization not readable", e);
		}
		// Blank values count as absent and others are trimmed: "  42 " becomes "42", and "   "
		// becomes null.
		mPartnerId = emptyToNull(customization.getProperty("partnerId"));
		mShowFirstAppId = emptyToNull(customization.getProperty("showFirstAppId"));

		mPreferences = new Preferences(this);
		mAccountPrefs = new AccountPrefs(this);
		// The Communicator is built here because it needs the server property read above, and the
		// location binding at the end of onCreate depends on it.
		mCommunicator = new Communicator(this, customization.getProperty("server"));
		mDbAdapter = new DbAdapter(this);
		mStorageSettings = new StorageSettings(this);
		mTracker = new EventTracker(this);

		final PackageManager pm = getPackageManager();
		try {
			final PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			mVersionName = info.versionName;
			mVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "own package not found", e);
		}
		mInstallPackagesGranted = checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
		final Configuration config = getResources().getConfiguration();
		// This is true only for the small screen-size bucket; normal, large and xlarge screens all
		// give false.
		mQvga = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
		// The market app's package is probed here: its presence sets mMarketInstalled, and both
		// display flags below start from that value.
		try {
			pm.getPackageInfo("com.android.vending", 0);
			mMarketInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			mMarketInstalled = false;
		}
		mDisplayMarketAppsInLists = mMarketInstalled;
		mDisplayMarketAppsInSearchResult = mMarketInstalled;

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");
		registerReceiver(mPackageBroadcastReceiver, filter);
		// Only ADDED triggers the referrer hand-off. REMOVED and REPLACED also reach this listener
		// but are ignored.
		mPackageBroadcastReceiver.addListener(new PackageListener() {
			@Override
			public void packageAction(String action, String packageName) {
				if (Intent.ACTION_PACKAGE_ADDED.equals(action))
					sendInstallReferrer(packageName);
			}
		});

		// The location service is bound unless the preference to turn off geo targeting is set.
		if (!mPreferences.mNoGeoTargeting) {
			mCommunicator.bindLocationService();
		}
	}

	private static String emptyToNull(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	public DbAdapter getDbAdapter() {
		return mDbAdapter;
	}

	public void trackPageView(String path) {
		mTracker.trackPageView(path);
	}

	public void trackMainActivityPageView(String path) {
		mLastMainActivityPageView = path;
		trackPageView(path);
	}

	/**
	 * Does nothing until some main-tab path has been tracked.
	 */
	public void trackAgainLastMainActivityPageView() {
		if (mLastMainActivityPageView != null) {
			trackPageView(mLastMainActivityPageView);
		}
	}

	/**
	 * The ad view is shown in portrait only.
	 */
	public static void showAdsOnlyInPortraitMode(Activity activity) {
		final View adView = activity.findViewById(R.id.adView);
		if (adView != null) {
			// Anything other than landscape counts as portrait, including an undefined
			// orientation.
			final boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
			adView.setVisibility(portrait ? View.VISIBLE : View.GONE);
		}
	}

	public void showInGooglePlay(Context context, String appId, TrackingInfoVO trackingInfo) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
		context.startActivity(intent);
	}

	/**
	 * Keeps the install referrer of the app until its package is installed.
	 */
	public void addToReferrerMap(AppVO app) {
		// Apps without an install referrer are not recorded, so installing that package later
		// sends nothing. A second call for the same package replaces the earlier referrer.
		synchronized (mReferrers) {
			if (app.trackingInfo.installReferrer != null) {
				mReferrers.put(app.packageName, app.trackingInfo.installReferrer);
			}
		}
	}

	/**
	 * Hands the kept referrer to the app just installed, as the market app does.
	 */
	private void sendInstallReferrer(String packageName) {
		final String referrer;
		synchronized (mReferrers) {
			// Removing the entry makes the hand-off one-shot: a later ADDED event for the same
			// package finds nothing and sends nothing.
			referrer = mReferrers.remove(packageName);
		}
		if (referrer != null) {
			// setPackage restricts the broadcast to the app that was just installed, and the
			// referrer travels in the "referrer" extra.
			sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(packageName).putExtra("referrer", referrer));
		}
	}

	/**
	 * Calls the install tracking URL and returns the referrer parameter of the answer's redirect,
	 * or null. Runs on a worker thread.
	 */
	public String callTrackingUrlAndExtractReferrer(TrackingInfoVO trackingInfo) {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(trackingInfo.installTrackingURL).openConnection();
			// Redirects are not followed, so the Location header of the first answer can be read.
			// getResponseCode is the call that actually performs the request.
			connection.setInstanceFollowRedirects(false);
			connection.getResponseCode();
			final String location = connection.getHeaderField("Location");
			connection.disconnect();
			// A Location ending in "?referrer=abc&x=1" yields "abc". A redirect without that
			// parameter, or no Location header at all, yields null.
			return location == null ? null : Uri.parse(location).getQueryParameter("referrer");
		} catch (Exception e) {
			Log.e(TAG, "tracking URL failed", e);
			return null;
		}
	}
}
