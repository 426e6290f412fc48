/*
 * Runs one background update check per start and then stops itself. The worker thread sends the
 * installed apps and the selected currency to the "app-gus" query and parses the returned apps
 * through the shared detail cache. It counts those that have an update, are available or purchased
 * and are not ignored by the user. It then posts one notification that opens the My Apps view, or
 * cancels it when the count is zero. LocalBinder lets in-process clients reach the service
 * instance.
 */
package de.renberel.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.MainActivity;
import de.renberel.app.controllers.AppsMyAppsController;
import de.renberel.app.util.LRUCache;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckService extends Service implements Runnable {

	/**
	 * Fixed ID, so each check replaces the earlier notification and cancel can remove it.
	 */
	private static final int UPDATING_NOTIFICATION = 999998;
	
	private final IBinder mBinder;
	/**
	 * Volatile so that the worker's reset to null is seen by later calls to onStart.
	 */
	private volatile Thread mThread;
	
	public UpdateCheckService() {
		mBinder = new LocalBinder();
	}
	
	public class LocalBinder extends Binder {
		public UpdateCheckService getService() {
			return UpdateCheckService.this;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A start while a check is still running does not launch a second thread.
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void run() {
		try {
			retrieveUpdatesAndNotify();
		} catch (Exception e) {
			Log.e(UpdateCheckService.class.getSimpleName(), "Error", e);
		} finally {
			// Clearing the thread before stopSelf lets a later start launch a fresh check;
			// stopSelf also runs after errors.
			mThread = null;
			stopSelf();
		}
	}
	
	private void retrieveUpdatesAndNotify() throws IOException, JSONException {
		final RenbeRelApp renbeRelApp = (RenbeRelApp) getApplication();
		
		final ArrayList<NameValuePair> postParameters = AppsMyAppsController.getInstalledAppsPostParams(this, renbeRelApp);
		// The currency code is added to the installed-app parameters built by the controller.
		postParameters.add(new BasicNameValuePair("selcur", renbeRelApp.mPreferences.getCurrencyCode()));
		final JSONObject result = renbeRelApp.mCommunicator.executeQuery("app-gus", postParameters);
		
		final LRUCache<AppVO> appDetailsCache = renbeRelApp.mAppDetailsCache;
		final ArrayList<AppVO> apps = AppVO.getAppsFromJSONObject(result, appDetailsCache, "apps");
		AppVO.AppStatus status;
		int availableUpdates = 0;
		for (AppVO app : apps) {
			// Counts apps with an update available whose status is AVAILABLE or PURCHASED, skipping
			// those the user chose to ignore.
			if (app.getInstalledStatus(this) == AppVO.INSTALLED_UPDATE_AVAILABLE) {
				status = app.getStatus(renbeRelApp);
				if (status == AppVO.AppStatus.AVAILABLE || status == AppVO.AppStatus.PURCHASED) {
					if (!renbeRelApp.mPreferences.isAppUpdateIgnored(app.id)) {
						availableUpdates++;
					}
				}
			}
		}
		
		final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);   
		
		// Example: 3 updates select the plural string formatted with 3, and 1 selects the
		// single-update string.
		if (availableUpdates > 0) {
			final Resources res = getResources();
			final String tickerText = res.getString(R.string.updateNotification_tickerText);
			final String contentText = res.getString(
					availableUpdates > 1 ?
							R.string.updateNotification_nUpdatesAvailable : 
								R.string.updateNotification_oneUpdateAvailable, 
								availableUpdates
							);
			final Notification notification = new Notification(R.drawable.status_updates, tickerText, System.currentTimeMillis());
			// Removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			final Intent notificationIntent = new Intent(this, MainActivity.class);
			// Asks MainActivity to show the My Apps list on launch.
			notificationIntent.putExtra(MainActivity.INTENT_KEY_SHOW_MY_APPS, true);
			final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, tickerText, contentText, contentIntent);
			
			nm.notify(UPDATING_NOTIFICATION, notification);
		} else {
			// With no countable updates, any notification from an earlier check is cleared.
			nm.cancel(UPDATING_NOTIFICATION);
		}
	}
}
