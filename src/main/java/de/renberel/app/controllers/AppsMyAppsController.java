/*
 * Builds and refreshes the "my apps" tab. A background request sends the device's installed
 * package list to the server, plus per-package sync flags since the last sync point when a login
 * is set. The reply's app list and sync list are stored under updateLock and then rendered on the
 * main thread. Rendering groups apps into sections: current downloads from the bound installation
 * service, apps to install or uninstall for a sync, available updates, installed, preinstalled and
 * update-ignored apps. Cancel requests for sync entries go out as a synchronous request behind a
 * blocking dialog, while run() redraws download progress from maps filled during rendering.
 */
package de.renberel.app.controllers;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.interfaces.OnImageLoadedListener;
import de.renberel.app.interfaces.SimpleInstallationListener;
import de.renberel.app.services.InstallationService;
import de.renberel.app.services.InstallationThread;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AbsCommSync;
import de.renberel.app.util.AccountPrefs;
import de.renberel.app.util.Communicator;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.app.util.PackageListener;
import de.renberel.app.util.Preferences;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One object fills every listener role for the tab; as a Runnable it is posted to mHandler so
 * run() refreshes progress bars on the main thread without rebuilding the list.
 */
public class AppsMyAppsController extends Controller implements View.OnLongClickListener, View.OnClickListener,
                OnImageLoadedListener, PackageListener, ServiceConnection, SimpleInstallationListener, Runnable {

	/**
	 * Both LayoutParams instances are shared by every header, button container and button this
	 * class creates.
	 */
	private final static ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	private final static ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	/**
	 * Drives the wait icon and empty text of the container; it is handed to each MyAppsUpdater.
	 */
	protected final ProgressViewController mProgressViewController;
	/**
	 * Guards mApps and mAppsToSync, which the worker thread in handleResult replaces while
	 * updateView reads them.
	 */
	protected Object updateLock = new Object();

	/**
	 * Sorted app list from the last successful server reply; null until the first one arrives.
	 */
	protected ArrayList<AppVO> mApps;
	protected ImageLoaderQueue mImageLoaderQueue;
	private Button mUpdateAllButton;
	private final Button mSyncButton;

	/**
	 * Raw sync list from the server; mAppsToInstall and mAppsToUninstall are derived from it on
	 * every render and read later by the sync button and the cancel-all methods.
	 */
	protected ArrayList<AppVO> mAppsToSync;
	protected ArrayList<AppVO> mAppsToInstall;
	protected ArrayList<AppVO> mAppsToUninstall;

	private InstallationService mInstallationService;

	/**
	 * These maps are keyed by app id and rebuilt on each render; the two progress maps stay null
	 * when no download queue is shown, which makes run() do nothing.
	 */
	private HashMap<String, ProgressBar> mProgressBars;
	private HashMap<String, TextView> mProgressTexts;
	private HashMap<String, ImageView> mImageViews;

	private final LRUCache<byte[]> mImageCache;

	/**
	 * Zero requests no extra PackageInfo fields from getInstalledPackages.
	 */
	private final static int PACKAGE_MANAGER_NO_FLAGS = 0;

	/**
	 * The image cache comes from the application object, so images are shared with other screens;
	 * the sync button is found once here and compared by identity in onClick.
	 */
	public AppsMyAppsController(MainActivity mainActivity, DbAdapter dbAdapter) {
		mMainActivity = mainActivity;
		mProgressViewController = new ProgressViewController(mMainActivity, mHandler, R.id.myAppsContainerEmptyWaitIcon,
				R.id.myAppsContainerEmptyText, -1);
		mDbAdapter = dbAdapter;

		RenbeRelApp app = (RenbeRelApp) mainActivity.getApplication();
		mImageLoaderQueue = new ImageLoaderQueue(Controller.THREAD_POOL, this);
		mImageCache = app.mImageCache;

		mSyncButton = (Button) mainActivity.findViewById(R.id.syncButton);
		mSyncButton.setOnClickListener(this);

		registerListeners();
	}

	/**
	 * Renders the current data at once, then starts a reload. packageAction calls this with false,
	 * so the account dialog is only considered on a real tab change, and it is skipped when the
	 * app's package name equals one fixed value.
	 */
	@Override
	public void tabSelected(boolean tabChanged) {
		updateView();
		reloadContent();
		if (tabChanged) {
			if (!mMainActivity.getPackageName().equals("de.einsundeins.store")) {
				mMainActivity.mApp.mAccountPrefs.showDialogIfRequiredAndNotShown(mMainActivity, this);
			}
		}
	}

	@Override
	protected long[] getLastUpdateLocalAndServer() {
		// not required at this point for my apps
		return null;
	}

	/**
	 * Binding with flag 0 does not create the service; onServiceConnected only fires once the
	 * service is running, for example after a download is started.
	 */
	@Override
	public void onResume() {
		RenbeRelApp appState = ((RenbeRelApp) mMainActivity.getApplication());
		appState.mPackageBroadcastReceiver.addListener(this);

		// Connect to the installation service
		Intent intent = new Intent(mMainActivity, InstallationService.class);
		mMainActivity.bindService(intent, this, 0);
	}

	/**
	 * Undoes both registrations made in onResume, so the two methods must stay paired.
	 */
	@Override
	public void onPause() {
		RenbeRelApp appState = ((RenbeRelApp) mMainActivity.getApplication());
		appState.mPackageBroadcastReceiver.removeListener(this);

		mMainActivity.unbindService(this);
	}

	@Override
	public void updateView() {
		synchronized (updateLock) {
			updateViewInSync();
		}
	}

	/**
	 * Rebuilds the whole container from mApps, mAppsToSync and the service queue; it runs under
	 * updateLock via updateView.
	 */
	private void updateViewInSync() {
		// Skin preference
		final SharedPreferences settings = mMainActivity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		boolean darkSkin = settings.getBoolean("ds", false);
		boolean justChanged = settings.getBoolean("dsjc", false);

		// When the "dsjc" flag is set the stored skin is inverted: ds=false with dsjc=true renders
		// the dark skin.
		if (justChanged) {
			darkSkin = !darkSkin;
		}

		final LinearLayout myAppsContainer = (LinearLayout) mMainActivity.findViewById(R.id.myAppsContainer);
		final View myAppsContainerEmpty = mMainActivity.findViewById(R.id.myAppsContainerEmpty);

		final TextView loginStatusTextView = (TextView) mMainActivity.findViewById(R.id.loginStateTextView);
		final AccountPrefs prefsAccount = mMainActivity.mApp.mAccountPrefs;

		if (prefsAccount.mAccountCredentialState == AccountPrefs.AccountCredentialState.NOT_AVAILABLE) {
			loginStatusTextView.setVisibility(View.VISIBLE);
			loginStatusTextView.setText(R.string.apps_myApps_loginState_noCredentials);
		} else if (prefsAccount.mAccountCredentialState == AccountPrefs.AccountCredentialState.BAD_CREDENTIALS) {
			loginStatusTextView.setVisibility(View.VISIBLE);
			loginStatusTextView.setText(R.string.apps_myApps_loginState_badCredentials);
		} else {
			loginStatusTextView.setVisibility(View.GONE);
		}

		// The container is cleared first because every section below is added from scratch.
		myAppsContainer.removeAllViews();

		// The empty view shows only when both the app list and the sync list are null or empty.
		if ((mApps == null || mApps.isEmpty()) && (mAppsToSync == null || mAppsToSync.isEmpty())) {
			myAppsContainerEmpty.setVisibility(View.VISIBLE);
		} else {
			myAppsContainerEmpty.setVisibility(View.GONE);

			// Reset so run() skips progress updates unless displayInstallations refills the maps
			// below.
			mProgressBars = null;
			mProgressTexts = null;

			final Resources res = mMainActivity.getResources();
			float dpiScale = res.getDisplayMetrics().density;
			// Example: at density 1.5, dp8 is 12 pixels.
			final int dp8 = (int) (8 * dpiScale);

			// A fresh map per render lets loaded images land on the views just created, not on
			// removed ones.
			mImageViews = new HashMap<String, ImageView>();

			synchronized (mImageViews) {
				ArrayList<String> appIdsInstalling = null;

				// Create lists of installing apps
				if (mInstallationService != null) {
					final ArrayList<InstallationThread> queue = mInstallationService.getQueue();
					// The queue is read under its own monitor, the same one run() takes.
					synchronized (queue) {
						if (!queue.isEmpty()) {
							displayHeader(myAppsContainer, R.string.myApps_currentDownloads, dp8);
							appIdsInstalling = displayInstallations(queue, myAppsContainer);
						}
					}

					// refresh progress bars
					run();
				}

				// Create list of apps to sync
				mAppsToInstall = new ArrayList<AppVO>();
				mAppsToUninstall = new ArrayList<AppVO>();
				final HashSet<String> appsIdsToUninstall = new HashSet<String>();

				// Create list of installed apps
				final ArrayList<AppVO> appsAvailableUpdates = new ArrayList<AppVO>();
				final ArrayList<AppVO> appsInstalled = new ArrayList<AppVO>();
				final ArrayList<AppVO> systemAppsInstalled = new ArrayList<AppVO>();
				final ArrayList<AppVO> appsIgnoreUpdates = new ArrayList<AppVO>();

				// Apps already downloading are skipped inside fillSyncApps, so they appear only
				// under current downloads.
				if (mAppsToSync != null) {
					// Split into apps to install and apps to uninstall
					fillSyncApps(mMainActivity.mApp, mAppsToSync, appIdsInstalling, mAppsToInstall, mAppsToUninstall);

					for (final AppVO appToUninstall : mAppsToUninstall) {
						appsIdsToUninstall.add(appToUninstall.id);
					}
				}

				// Compute apps
				if (mApps != null) {
					final int systemAppsVisibility = mMainActivity.mApp.mPreferences.mSystemAppsVisibility;
					// An app shown under current downloads or apps to uninstall is not repeated in
					// the lower sections.
					for (final AppVO app : mApps) {
						if ((appIdsInstalling != null && appIdsInstalling.contains(app.id))
							|| appsIdsToUninstall.contains(app.id)) {
							continue;
						}
						// [0] = installed status, [1] = 1 if it is a system app
						final int[] status = app.getInstalledStatusWithSystemAppFlag(mMainActivity);
						final int installationStatus = status[0];
						final boolean systemApp = (status[1] == 1);

						// With visibility set to NO, system apps are left out of every section.
						if (systemApp && systemAppsVisibility == Preferences.SYSTEM_APPS_VISIBILITY_NO) {
							continue;
						}

						// The ignore check comes first, so an ignored update always lands in the
						// last section, whatever the app's purchase status.
						if (installationStatus == AppVO.INSTALLED_UPDATE_AVAILABLE
							&& mMainActivity.mApp.mPreferences.isAppUpdateIgnored(app.id)) {
							appsIgnoreUpdates.add(app);
						}
						// if the update is available but ignored then the app will be set to
						// update ignored list
						else if (installationStatus == AppVO.INSTALLED_UPDATE_AVAILABLE) {

							final AppVO.AppStatus appStatus = app.getStatus((RenbeRelApp) mMainActivity.getApplication());

							// An update is listed as available only for AVAILABLE or PURCHASED
							// apps; other statuses fall back to installed or preinstalled.
							if (appStatus == AppVO.AppStatus.AVAILABLE || appStatus == AppVO.AppStatus.PURCHASED) {
								appsAvailableUpdates.add(app);
							} else if (systemApp) {
								if (systemAppsVisibility == Preferences.SYSTEM_APPS_VISIBILITY_SEPARAT) {
									systemAppsInstalled.add(app);
								} else {
									appsInstalled.add(app);
								}
							} else {
								appsInstalled.add(app);
							}
						} else if (installationStatus == AppVO.INSTALLED) {
							if (systemApp && systemAppsVisibility == Preferences.SYSTEM_APPS_VISIBILITY_SEPARAT) {
								systemAppsInstalled.add(app);
							} else {
								appsInstalled.add(app);
							}
						}
					}
				}

				// The options menu reads these flags through enableOptionsMenuItems.
				mAppsToInstallAvailable = !mAppsToInstall.isEmpty();
				mAppsToUninstallAvailable = !mAppsToUninstall.isEmpty();

				// Display apps to install
				if (mAppsToInstallAvailable) {
					displayHeader(myAppsContainer, R.string.myApps_appsToInstall, dp8);
					displaySubList(mAppsToInstall, myAppsContainer, true, darkSkin);
				}

				// Display apps to uninstall
				if (mAppsToUninstallAvailable) {
					displayHeader(myAppsContainer, R.string.myApps_appsToUninstall, dp8);
					displaySubList(mAppsToUninstall, myAppsContainer, true, darkSkin);
				}

				// Sync button
				final boolean syncsExist = mAppsToInstallAvailable || mAppsToUninstallAvailable;
				mSyncButton.setVisibility(syncsExist ? View.VISIBLE : View.GONE);

				// Display available updates
				if (!appsAvailableUpdates.isEmpty()) {
					displayHeader(myAppsContainer, R.string.myApps_availableUpdates, dp8);

					// The update-all button is recreated on each render; onClick matches it by
					// identity, so it is set to null when the section is absent.
					LinearLayout btnContainer = new LinearLayout(mMainActivity);
					btnContainer.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
					btnContainer.setOrientation(LinearLayout.HORIZONTAL);
					btnContainer.setGravity(Gravity.CENTER_HORIZONTAL);

					int dp4 = (int) (4 * dpiScale);
					btnContainer.setPadding(0, dp4, 0, dp4);

					mUpdateAllButton = new Button(mMainActivity);
					mUpdateAllButton.setLayoutParams(WRAP_CONTENT);
					mUpdateAllButton.setBackgroundResource(R.drawable.btn_blue);
					mUpdateAllButton.setText(R.string.apps_myApps_updateAll);
					mUpdateAllButton.setTextColor(Color.WHITE);
					mUpdateAllButton.setGravity(Gravity.CENTER_HORIZONTAL);
					mUpdateAllButton.setOnClickListener(this);

					btnContainer.addView(mUpdateAllButton);

					myAppsContainer.addView(btnContainer);
					IOUtils.addDivider(myAppsContainer, mMainActivity, false);

					displaySubList(appsAvailableUpdates, myAppsContainer, false, darkSkin);
				} else {
					mUpdateAllButton = null;
				}

				// Display installed apps
				if (!appsInstalled.isEmpty()) {
					displayHeader(myAppsContainer, R.string.myApps_installedApps, dp8);
					displaySubList(appsInstalled, myAppsContainer, false, darkSkin);
				}

				// Display pre installed apps
				if (!systemAppsInstalled.isEmpty()) {
					displayHeader(myAppsContainer, R.string.myApps_preinstalledApps, dp8);
					displaySubList(systemAppsInstalled, myAppsContainer, false, darkSkin);
				}

				// Display apps which update shouldn't be shown 
				if (!appsIgnoreUpdates.isEmpty()) {
					displayHeader(myAppsContainer, R.string.myApps_appsIgnoreUpdate, dp8);
					displaySubList(appsIgnoreUpdates, myAppsContainer, false, darkSkin);
				}
			}
		}
	}

	/**
	 * Appends to the caller's lists and never clears them. Only AVAILABLE,
	 * AVAILABLE_SMALL_SCREEN_NOT_SUPPORTED and PURCHASED entries count, and flag -1 is skipped.
	 * Example: flag 17 puts a missing app in the install list, while an installed app with flag 17
	 * lands in neither list.
	 */
	public static void fillSyncApps(final RenbeRelApp app, final ArrayList<AppVO> appsToSync,
					final ArrayList<String> appIdsInstalling, final ArrayList<AppVO> appsToInstall, final ArrayList<AppVO> appsToUninstall) {
		for (final AppVO appToSync : appsToSync) {
			if (appIdsInstalling != null && appIdsInstalling.contains(appToSync.id)) {
				continue;
			}

			final AppVO.AppStatus appStatus = appToSync.getStatus(app);
			if (appStatus == AppVO.AppStatus.AVAILABLE || appStatus == AppVO.AppStatus.AVAILABLE_SMALL_SCREEN_NOT_SUPPORTED
							|| appStatus == AppVO.AppStatus.PURCHASED) {
				if (appToSync.syncFlag == -1) {
					continue;
				}

				if (appToSync.isInstalled(app)) {
					// Sync flag which leads to an uninstallation
					if (appToSync.syncFlag == 16) {
						appsToUninstall.add(appToSync);
					}
				} else {
					// Sync flags which lead to an installation
					if (appToSync.syncFlag == 1 || appToSync.syncFlag == 17) {
						appsToInstall.add(appToSync);
					}
				}
			}
		}
	}

	private ArrayList<String> displayInstallations(final ArrayList<InstallationThread> queue, final LinearLayout myAppsContainer) {
		final ArrayList<String> appIds = new ArrayList<String>();

		mProgressBars = new HashMap<String, ProgressBar>();
		mProgressTexts = new HashMap<String, TextView>();

		final int queueSize = queue.size();
		for (int i = 0; i < queueSize; i++) {
			final InstallationThread installationThread = queue.get(i);
			final AppVO app = installationThread.mApp;
			appIds.add(app.id);

			View appContainer = app.toDownloadStatusView(mMainActivity, mImageCache, mImageViews, mImageLoaderQueue,
							mProgressBars, mProgressTexts);
			appContainer.setOnClickListener(this);

			myAppsContainer.addView(appContainer);

			// Dividers go only between rows: three rows get two dividers.
			if (i < queueSize - 1) {
				IOUtils.addDivider(myAppsContainer, mMainActivity, false);
			}
		}

		return appIds;
	}

	/**
	 * contextMenu is true only for the sync lists, whose rows offer cancelling by context menu;
	 * other rows open the ignore-updates dialog on a long press.
	 */
	private void displaySubList(final ArrayList<AppVO> apps, final LinearLayout myAppsContainer, final boolean contextMenu,
					boolean darkSkin) {
		final RenbeRelApp app = (RenbeRelApp) mMainActivity.getApplication();

		final int arraySize = apps.size();
		for (int i = 0; i < arraySize; i++) {
			final AppVO listedApp = apps.get(i);

			final View appContainer = listedApp.toView(mMainActivity, app, mImageCache, mImageViews, mImageLoaderQueue, darkSkin);
			appContainer.setOnClickListener(this);

			// A row of a sync list opens its context menu on a long press, the others the
			// ignore-updates dialog.
			if (contextMenu) {
				mMainActivity.registerForContextMenu(appContainer);
			} else {
				appContainer.setOnLongClickListener(this);
			}

			myAppsContainer.addView(appContainer);

			if (i < arraySize - 1) {
				IOUtils.addDivider(myAppsContainer, mMainActivity, false);
			}
		}
	}

	/**
	 * Adds one section header with the given text, indented by dp8 on the left.
	 */
	protected void displayHeader(final LinearLayout myAppsContainer, final int headlineResId, final int dp8) {
		final LinearLayout separator = new LinearLayout(mMainActivity);
		separator.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
		separator.setOrientation(LinearLayout.HORIZONTAL);
		separator.setGravity(Gravity.CENTER_VERTICAL);
		separator.setPadding(dp8, 0, 0, 0);
		separator.setBackgroundResource(R.drawable.green_section_header);

		final TextView separatorLeft = new TextView(mMainActivity);
		separatorLeft.setLayoutParams(WRAP_CONTENT);
		separatorLeft.setTextColor(Color.WHITE);
		separatorLeft.setText(headlineResId);
		separator.addView(separatorLeft);

		myAppsContainer.addView(separator);
	}

	/**
	 * The page view is tracked on every call, but compareAndSet lets only one updater start while
	 * mUpdating is true.
	 */
	@Override
	public void reloadContent() {
		mMainActivity.mApp.trackMainActivityPageView("/apps/my-apps");
		if (mUpdating.compareAndSet(false, true)) {
			THREAD_POOL.execute(new MyAppsUpdater());
		}
	}

	/**
	 * Background request for the app list; its result replaces mApps and mAppsToSync and then
	 * triggers a render.
	 */
	protected class MyAppsUpdater extends AbsCommAsync {
		protected MyAppsUpdater() {
			super((RenbeRelApp) mMainActivity.getApplication(), mHandler, mProgressViewController, mUpdating);
		}

		@Override
		protected String createQueryForURL(String lang) {
			return "app-gus";
		}

		/**
		 * Sends the installed-package parameters and currency. With a login it also sends lsd,
		 * then aidslN/sfslN pairs for N from 0 and nasl as their count. Example: ids {a,b} at the
		 * last sync point and {b,c} now give a=removed, b=present, c=added and nasl=3. Index order
		 * follows HashMap iteration.
		 */
		@Override
		protected ArrayList<NameValuePair> getPostParams(String lang) {
			RenbeRelApp app = (RenbeRelApp) mMainActivity.getApplication();
			final ArrayList<NameValuePair> postParams = getInstalledAppsPostParams(mMainActivity, app);
			addSelectedCurrency(postParams);
			if (app.mAccountPrefs.isLoginSpecified()) {
				postParams.add(new BasicNameValuePair("lsd", String.valueOf(app.mPreferences.mLastSyncDate)));

				// versionCode and versionName are not included
				final ArrayList<String> appsInstalledAtLastSyncPoint = mDbAdapter.fetchAllAppsInstalledAtSyncPoint();
				// Only non-system packages are compared here, while getInstalledAppsPostParams
				// lists every package.
				final ArrayList<String> appsInstalledNow = getInstalledAppIds(false);

				final HashMap<String, Integer> syncInfos = new HashMap<String, Integer>();

				for (final String appId : appsInstalledAtLastSyncPoint) {
					final boolean installedNow = appsInstalledNow.contains(appId);
					syncInfos.put(appId, installedNow ? AppVO.SYNC_FLAG_11_APP_PRESENT : AppVO.SYNC_FLAG_10_APP_REMOVED);
				}

				for (final String appId : appsInstalledNow) {
					final boolean installedAtSyncPoint = appsInstalledAtLastSyncPoint.contains(appId);
					if (!installedAtSyncPoint) {
						syncInfos.put(appId, AppVO.SYNC_FLAG_01_APP_ADDED);
					}
				}

				int syncIndex = 0;
				for (final Map.Entry<String, Integer> syncInfo : syncInfos.entrySet()) {
					final String appId = syncInfo.getKey();
					final Integer syncFlag = syncInfo.getValue();

					postParams.add(new BasicNameValuePair("aidsl" + syncIndex, appId));
					postParams.add(new BasicNameValuePair("sfsl" + syncIndex, String.valueOf(syncFlag)));
					syncIndex++;
				}
				postParams.add(new BasicNameValuePair("nasl", String.valueOf(syncIndex)));
			}

			return postParams;
		}

		/**
		 * Lists package names from the package manager, dropping those flagged FLAG_SYSTEM unless
		 * includeSystemApps is true.
		 */
		public ArrayList<String> getInstalledAppIds(final boolean includeSystemApps) {
			final ArrayList<String> installedAppIds = new ArrayList<String>();
			final List<PackageInfo> pis = mMainActivity.getPackageManager().getInstalledPackages(PACKAGE_MANAGER_NO_FLAGS);

			for (final PackageInfo pi : pis) {
				final ApplicationInfo ai = pi.applicationInfo;

				if (!includeSystemApps && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					continue;
				}

				installedAppIds.add(pi.packageName);
			}
			return installedAppIds;
		}

		@Override
		protected void handleResult(JSONObject jo) throws Exception {
			// ls of -1 means bad credentials, 0 means none stored, and any other value means
			// correct; updateViewInSync shows the matching login text.
			final int loginState = jo.getInt("ls");
			final AccountPrefs prefsAccount = mMainActivity.mApp.mAccountPrefs;
			if (loginState == -1) {
				prefsAccount.mAccountCredentialState = AccountPrefs.AccountCredentialState.BAD_CREDENTIALS;
			} else if (loginState == 0) {
				prefsAccount.mAccountCredentialState = AccountPrefs.AccountCredentialState.NOT_AVAILABLE;
			} else {
				prefsAccount.mAccountCredentialState = AccountPrefs.AccountCredentialState.CORRECT;
			}

			RenbeRelApp app = (RenbeRelApp) mMainActivity.getApplication();
			final LRUCache<AppVO> appDetailsCache = app.mAppDetailsCache;
			final ArrayList<AppVO> loadedApps = AppVO.getAppsFromJSONObject(jo, appDetailsCache, "apps");
			final ArrayList<AppVO> appsToSync = AppVO.getAppsFromJSONObject(jo, appDetailsCache, "si");

			// Sorting uses AppVO's natural order; the render keeps this order inside each section.
			Collections.sort(loadedApps);

			// The sync point and date are only refreshed when the reply carries an "si" list, even
			// an empty one.
			if (appsToSync != null) {
				if (!appsToSync.isEmpty()) {
					Collections.sort(appsToSync);

					// Requested sync ids are recorded in the application's shared set under that
					// set's monitor.
					synchronized (app.mSyncsRequested) {
						for (final AppVO appToSync : appsToSync) {
							app.mSyncsRequested.add(appToSync.id);
						}
					}
				}

				// The current non-system package list becomes the new sync point that the next
				// request compares against.
				final ArrayList<String> appsInstalledNow = getInstalledAppIds(false);
				mDbAdapter.writeAppsInstalledAtSyncPoint(appsInstalledNow);
				
				// si_sd is stored as mLastSyncDate and sent back as lsd on the next request.
				final long lastSyncDate = jo.getLong("si_sd");
				Log.i(AppsMyAppsController.class.getSimpleName(),
								"new lastSyncDate = " + lastSyncDate + " (als date = " + new Date(lastSyncDate));
				mMainActivity.mApp.mPreferences.mLastSyncDate = lastSyncDate;
				mMainActivity.mApp.mPreferences.save();
			}

			// Both lists are swapped together under updateLock, so a render never mixes a new app
			// list with an old sync list.
			synchronized (updateLock) {
				mApps = loadedApps;
				mAppsToSync = appsToSync;
			}

			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, AppsMyAppsController.this));
		}

		/**
		 * On a failed request the view is still redrawn from the old data on the main thread.
		 */
		@Override
		protected boolean handleError(int status) {
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW_AND_DATE, AppsMyAppsController.this));
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSyncButton) {
			synchronize();
		} else if (v == mUpdateAllButton) {
			// Update-all repeats the update-section filter: status 2, not ignored, and AVAILABLE
			// or PURCHASED; each match starts its own download.
			for (final AppVO app : mApps) {
				int installedStatus = app.getInstalledStatus(mMainActivity);
				if (installedStatus == 2 && !mMainActivity.mApp.mPreferences.isAppUpdateIgnored(app.id)) {
					final AppVO.AppStatus appStatus = app.getStatus((RenbeRelApp) mMainActivity.getApplication());

					if (appStatus == AppVO.AppStatus.AVAILABLE || appStatus == AppVO.AppStatus.PURCHASED) {
						AppActivity.startDownloadAndInstallation((RenbeRelApp) mMainActivity.getApplication(), mMainActivity, app);
					}
				}
			}
		} else if (v.getTag() instanceof AppVO) {
			final AppVO app = (AppVO) v.getTag();
			mMainActivity.startActivityForResult(AppActivity.getStartIntent(mMainActivity, app,
							mMainActivity.getResources().getString(R.string.apps_backToMyApps), "OTHER:AppCenter:AppsMyAppsController"), 0);
		}
	}

	/**
	 * Returning false for an app that is not installed leaves the long press unconsumed. Otherwise
	 * a dialog shows a checkbox preset to the app's ignore setting.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean result = true;
		if (v.getTag() instanceof AppVO) {
			final AppVO app = (AppVO) v.getTag();

			final boolean isInstalled = app.isInstalled(mMainActivity.getApplicationContext());

			if (!isInstalled) {
				// If it is not installed do nothing
				result = false;

			} else {

				result = true;

				final AlertDialog.Builder adb = new AlertDialog.Builder(mMainActivity);

				final LinearLayout appOptionsLayout = new LinearLayout(mMainActivity);

				final CheckBox cbAppIgnoreUpdates = new CheckBox(mMainActivity);
				cbAppIgnoreUpdates.setText(mMainActivity.getResources().getText(R.string.apps_checkbox_ignore_app_updates));
				cbAppIgnoreUpdates.setChecked(mMainActivity.mApp.mPreferences.isAppUpdateIgnored(app.id));
				appOptionsLayout.addView(cbAppIgnoreUpdates);

				adb.setTitle(app.title);

				adb.setView(appOptionsLayout);

				adb.setPositiveButton(mMainActivity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The ignore setting is saved only on OK; the list is not redrawn here, so
						// the change shows on the next render.
						mMainActivity.mApp.mPreferences.setAppUpdateIgnored(app.id, cbAppIgnoreUpdates.isChecked());

						dialog.dismiss();
					}
				});

				adb.setNegativeButton(mMainActivity.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				adb.setCancelable(true);
				adb.show();
			}

		}
		return result;
	}

	/**
	 * Acts on the lists from the last render: it starts every pending install and an uninstall for
	 * every pending removal.
	 */
	private void synchronize() {
		if (mAppsToInstall != null) {
			for (AppVO app : mAppsToInstall) {
				AppActivity.startDownloadAndInstallation((RenbeRelApp) mMainActivity.getApplication(), mMainActivity, app);
			}
		}

		if (mAppsToUninstall != null) {
			for (AppVO app : mAppsToUninstall) {
				AppActivity.uninstall(mMainActivity, app, false);
			}

		}
	}

	@Override
	public void imageLoaded(String imageURL, InputStream imageDataIn) {
		// Stores the image bytes in the shared cache and sets them on the matching view through
		// mHandler.
		IOUtils.storeImageInCacheAndDisplay(imageURL, imageDataIn, mImageCache, mImageViews, mHandler);
	}

	@Override
	public void packageAction(String action, String packageName) {
		// Any package install or removal re-renders and reloads, because installed states and
		// sections change.
		tabSelected(false);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The LocalBinder cast needs the service in the same process; registering as a listener
		// and re-rendering brings in the download rows.
		mInstallationService = ((InstallationService.LocalBinder) service).getService();

		mInstallationService.addListener(this);

		updateView();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mInstallationService = null;
	}

	/**
	 * A queue change needs a full re-render, while a pure status change only refreshes progress
	 * bars via run().
	 */
	@Override
	public void onInstallationStatusChanged(String appId, boolean installationAddedOrRemoved) {
		if (installationAddedOrRemoved) {
			mHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, this));
		} else {
			mHandler.post(this);
		}
	}

	/**
	 * Maps context-menu item ids (app id hash codes) back to apps; equal hash codes share one
	 * entry, with the later app replacing the earlier one.
	 */
	private final HashMap<Integer, AppVO> hashedIds = new HashMap<Integer, AppVO>();

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		final Object tag = v.getTag();
		if (tag != null && tag instanceof AppVO) {
			menu.setHeaderTitle(R.string.apps_myApps_cm_title);
			final AppVO app = (AppVO) tag;
			// The hash code serves as the menu item id, so onContextItemSelected can find the app
			// again.
			final int hashedId = app.id.hashCode();
			hashedIds.put(hashedId, app);
			// Flag 16 rows offer to cancel the uninstall, and all other rows (flags 1 and 17) offer
			// to cancel the install.
			menu.add(Menu.NONE, hashedId, 0,
							app.syncFlag == AppVO.SYNC_FLAG_10_APP_REMOVED ? R.string.apps_myApps_cm_cancel_uninstall
											: R.string.apps_myApps_cm_cancel_install);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The entry is removed once its item is chosen; a null result passes the item on to the
		// superclass.
		final AppVO app = hashedIds.remove(item.getItemId());
		if (app != null) {
			// Cancelling a removal reports the app as installed, and cancelling an install reports
			// it as not installed.
			final boolean setToInstalled = app.syncFlag == AppVO.SYNC_FLAG_10_APP_REMOVED;
			setInstallationStatus(app.id, setToInstalled);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sends every id from the last render's install list with installed=0 while the cancelling
	 * dialog is shown.
	 */
	void cancelAllInstallRequests() {
		mMainActivity.showDialog(MainActivity.ID_DIALOG_CANCELLING_REQUEST);
		final String[] appIds = new String[mAppsToInstall.size()];

		int i = 0;
		for (final AppVO app : mAppsToInstall) {
			appIds[i] = app.id;
			i++;
		}

		Controller.THREAD_POOL.execute(new MyAppsInstallationStatusSetter(MainActivity.ID_DIALOG_CANCELLING_REQUEST, appIds, false));
	}

	/**
	 * Sends every id from the uninstall list with installed=1.
	 */
	void cancelAllUninstallRequests() {
		mMainActivity.showDialog(MainActivity.ID_DIALOG_CANCELLING_REQUEST);
		final String[] appIds = new String[mAppsToUninstall.size()];

		int i = 0;
		for (final AppVO app : mAppsToUninstall) {
			appIds[i] = app.id;
			i++;
		}

		Controller.THREAD_POOL.execute(new MyAppsInstallationStatusSetter(MainActivity.ID_DIALOG_CANCELLING_REQUEST, appIds, true));
	}

	/**
	 * Same request for a single app, used by the context menu and for retries.
	 */
	void setInstallationStatus(final String appId, final boolean setToInstalled) {
		mMainActivity.showDialog(MainActivity.ID_DIALOG_CANCELLING_REQUEST);
		Controller.THREAD_POOL.execute(new MyAppsInstallationStatusSetter(MainActivity.ID_DIALOG_CANCELLING_REQUEST, new String[] { appId }, setToInstalled));
	}

	/**
	 * Synchronous status request tied to a dialog id; the server reply is ignored.
	 */
	private class MyAppsInstallationStatusSetter extends AbsCommSync {

		private final String[] appIds;
		private final boolean setToInstalled;

		protected MyAppsInstallationStatusSetter(final int dialogId, final String[] appIds, final boolean setToInstalled) {
			super(dialogId, mMainActivity, mHandler);
			this.appIds = appIds;
			this.setToInstalled = setToInstalled;
		}

		@Override
		public void repeatRequest() {
			// A single id retries the same app. Several ids rerun the matching cancel-all method,
			// which rebuilds the id list from the current lists.
			if (appIds.length == 1) {
				setInstallationStatus(appIds[0], setToInstalled);
			} else {
				if (setToInstalled) {
					cancelAllUninstallRequests();
				} else {
					cancelAllInstallRequests();
				}
			}
		}

		@Override
		protected String createQueryForURL() {
			return "app-sis";
		}

		@Override
		protected ArrayList<NameValuePair> getPostParams() {
			final ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
			result.add(new BasicNameValuePair("na", Integer.toString(appIds.length)));

			int i = 0;
			for (final String appId : appIds) {
				result.add(new BasicNameValuePair("aid" + i, appId));
				i++;
			}

			result.add(new BasicNameValuePair("installed", setToInstalled ? "1" : "0"));
			return result;
		}

		@Override
		protected void handleResult(final JSONObject object) throws Exception {
			// nothing
		}
	}

	@Override
	public void run() {
		if (mProgressBars != null && mProgressTexts != null) {
			final ArrayList<InstallationThread> queue = mInstallationService.getQueue();
			synchronized (queue) {
				for (final InstallationThread thread : queue) {
					final int status = thread.mStatus;
					final AppVO app = thread.mApp;

					final ProgressBar progress = mProgressBars.get(app.id);
					final TextView progressText = mProgressTexts.get(app.id);

					if (progress != null && progressText != null) {
						AppActivity.showDownloadStatus(status, app, progress, progressText, mMainActivity.getResources());
					}
				}
			}
		}
	}

	/**
	 * Lists every installed package, system ones included, as aid0 through aid(N-1) followed by
	 * na=N, then appends the client compatibility info.
	 */
	public static ArrayList<NameValuePair> getInstalledAppsPostParams(final Context context, final RenbeRelApp app) {
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		int numApps = 0;

		// Add all installed packages
		List<PackageInfo> pis = context.getPackageManager().getInstalledPackages(PACKAGE_MANAGER_NO_FLAGS);
		for (PackageInfo pi : pis) {
			postParams.add(new BasicNameValuePair("aid" + numApps, pi.packageName));
			numApps++;
		}

		// Add number of apps
		postParams.add(new BasicNameValuePair("na", String.valueOf(numApps)));

		// Add client compatibility info
		Communicator.addClientModelCompatibilityInfo(postParams, app.mMarketInstalled);

		return postParams;
	}

	/**
	 * Set on each render and read when the options menu is prepared.
	 */
	private volatile boolean mAppsToInstallAvailable;
	private volatile boolean mAppsToUninstallAvailable;

	public static final int MENU_CANCEL_ALL_INSTALLS = 400;
	public static final int MENU_CANCEL_ALL_UNINSTALLS = 401;

	/**
	 * Only turns items on and never hides them; both ids must exist in the given menu.
	 */
	public void enableOptionsMenuItems(final Menu menu) {
		if (mAppsToInstallAvailable) {
			menu.findItem(AppsMyAppsController.MENU_CANCEL_ALL_INSTALLS).setVisible(true);
		}

		if (mAppsToUninstallAvailable) {
			menu.findItem(AppsMyAppsController.MENU_CANCEL_ALL_UNINSTALLS).setVisible(true);
		}
	}

}
