/*
 * Shows one ongoing, non-clearable notification for every app being downloaded, with their titles
 * joined and one progress bar over their combined sizes. addApp, updateProgress and removeApp are
 * synchronized on the instance. An add to a non-empty list is shown only at the next redraw.
 * Tapping opens the page of the first app in the list. The notification is cancelled when the last
 * app is removed.
 */
package de.renberel.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.renberel.app.activities.AppActivity;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.util.ArrayList;

public class DownloadNotification extends Notification {
	
	private static final int DOWNLOADING_NOTIFICATION = 999999;
	
	private final NotificationManager mNM;
	private final Context mContext;
	private final ArrayList<AppVO> mApps;
	private PendingIntent mFirstAppPendingIntent;
	
	public DownloadNotification(Context context) {
		super(R.drawable.status_downloading, null, System.currentTimeMillis());
		this.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		mContext = context;
		mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mApps = new ArrayList<AppVO>();
	}
	
	/**
	 * Resets the app's progress. Only an add that makes the list non-empty sets the tap target and
	 * posts the notification.
	 */
	public synchronized void addApp(AppVO app) {
		app.downloadProgress = 0;
		mApps.add(app);
		if (mApps.size() == 1) {
			setFirstAppPendingIntent();
			displayProgress();
		}
	}
	
	public synchronized void updateProgress(AppVO app, long bytes) {
		app.downloadProgress = bytes;
		displayProgress();
	}
	
	public synchronized void removeApp(AppVO app) {
		final int index = mApps.indexOf(app);
		if (index != -1) {
			mApps.remove(index);
			if (mApps.isEmpty()) {
				mFirstAppPendingIntent = null;
				mNM.cancel(DOWNLOADING_NOTIFICATION);
			} else {
				// Only removing the head changes which app a tap opens, so the intent is rebuilt
				// only in that case.
				if (index == 0) {
					setFirstAppPendingIntent();
				}
				displayProgress();
			}
		}
	}
	
	private void setFirstAppPendingIntent() {
		// Its own request code keeps it apart from the apps' notifications; FLAG_UPDATE_CURRENT
		// replaces its extras, so only one target is kept.
		final Intent launchIntent = AppActivity.getStartIntent(mContext, mApps.get(0),
				mContext.getString(R.string.a_back),
				"OTHER:AppCenter:DownloadNotification");
		// We launch AppActivity and not MainActivity.
		mFirstAppPendingIntent = PendingIntent.getActivity(mContext, DOWNLOADING_NOTIFICATION,
				launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private void displayProgress() {
		int totalSize = 0;
		int totalProgress = 0;
		StringBuilder contentTitle = new StringBuilder();
		for (AppVO app : mApps) {
			if (contentTitle.length() > 0) {
				contentTitle.append(", ");
			}
			contentTitle.append(app.title);
			totalSize += app.size;
			totalProgress += app.downloadProgress;
		}
		// 100L makes the product long before the division. For example, sizes 2000 and 3000 with
		// 500 and 1000 bytes done give 100*1500/5000 = 30%.
		final int percentage = (int) (100L * totalProgress / totalSize);
		final String percentageText = percentage + "%";
		final RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_with_progress);
		remoteViews.setTextViewText(R.id.title, contentTitle);
		remoteViews.setTextViewText(R.id.percentage, percentageText);
		remoteViews.setProgressBar(R.id.progress, totalSize, totalProgress, false);
		// The same object is posted again under one id, so each call replaces the previous
		// content.
		this.contentView = remoteViews; 
		this.contentIntent = mFirstAppPendingIntent;
		mNM.notify(DOWNLOADING_NOTIFICATION, this);
	}
	
}
