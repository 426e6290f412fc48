/*
 * Queues app installations requested by intents and runs each one as an InstallationThread. It
 * turns the thread's callbacks into status-bar notifications and listener updates. onStart either
 * hands a kept APK straight to the installer or adds a thread to mQueue, starting it only while
 * few threads are queued. removeFromQueue drops a finished entry, starts waiting threads in queue
 * order and stops the service once the queue is empty. mQueue's monitor guards every queue change,
 * mListeners' guards the listener list, and mNM's guards the lazy creation of the shared
 * DownloadNotification.
 */
package de.renberel.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.AppActivity;
import de.renberel.app.interfaces.InstallationListener;
import de.renberel.app.interfaces.SimpleInstallationListener;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.util.ArrayList;
import java.util.Iterator;

public class InstallationService extends Service implements InstallationListener {
	
	/**
	 * Upper bound on threads counted as running; with three downloads active, a fourth request
	 * waits in mQueue in state NEW.
	 */
	private static final int MAX_INSTALLATION_THREADS = 3;

	/**
	 * Every requested installation in request order, running and waiting alike; an entry stays
	 * until its thread reports completion, failure, cancellation or hand-off to the package
	 * installer.
	 */
	private ArrayList<InstallationThread> mQueue;
	private ArrayList<SimpleInstallationListener> mListeners;
	
    private NotificationManager mNM;
    
    /**
     * Shared by all threads and created on the first onPrepare, so it is null until some download
     * has been prepared.
     */
    private DownloadNotification mDownloadNotification;

    private final IBinder mBinder = new LocalBinder();
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mQueue = new ArrayList<InstallationThread>();
		mListeners = new ArrayList<SimpleInstallationListener>();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	    // A sticky restart after the process was killed brings no intent, and its queue is lost.
	    if (intent == null) {
	        stopSelf(startId);
	        return;
	    }
	    // The extra must hold an AppVO; its id is the key used for duplicate checks, lookup and
	    // removal.
	    AppVO app = (AppVO) intent.getExtras().getSerializable(AppActivity.INTENT_KEY_APP);
	    
	    RenbeRelApp renbeRelApp = (RenbeRelApp) getApplication();

        // The duplicate check, the installer shortcut and the add all run under one lock, so two
        // requests for the same app cannot both pass the check.
        synchronized (mQueue) {
            // Check if app is already in queue
            for (InstallationThread thread : mQueue) {
                if (thread.mApp.id.equals(app.id)) {
                    return;
                }
            }

            InstallationThread thread = new InstallationThread(app, this, renbeRelApp, this, intent.getExtras().getString(AppActivity.INTENT_KEY_DOWNLOADSOURCE));
            // A non-null intent means the APK from an earlier download is still on disk and the
            // app is not installed, so the system installer opens at once and no thread is queued
            // or started.
            Intent installationIntent = thread.getInstallationIntent();
            if (null != installationIntent) {
                mNM.cancel(app.notificationId);

                startActivity(installationIntent);
            } else {
                // Measured before the add: with two entries queued, start is true and the new
                // thread becomes the third running one; with three, it stays NEW until
                // removeFromQueue starts it.
                boolean start = mQueue.size() < MAX_INSTALLATION_THREADS;

                mQueue.add(thread);
                notifyListeners(app, true);

                if (start) {
                    thread.start();
                }
            }
        }
    }
	
	@Override
	public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	/**
	 * Hands the service object itself to clients that bind in the same process, so they can add
	 * listeners, read threads and cancel.
	 */
	public class LocalBinder extends Binder {
		public InstallationService getService() {
            return InstallationService.this;
        }
    }

	/**
	 * Walks the queue in order, removing the entry for app_id, counting started threads as running
	 * and starting NEW ones while the count is below the limit. Example: with A, B and C running
	 * and D waiting, A ending leaves B and C counted as two, so D starts and the count reaches
	 * three.
	 */
	private void removeFromQueue(String app_id) {

		synchronized (mQueue) {
			int runningThreads = 0;

			Iterator<InstallationThread> iter = mQueue.iterator();
			while (iter.hasNext()) {
				InstallationThread thread = iter.next();

				if (thread.mApp.id.equals(app_id)) {
					iter.remove();
				} else {
					// Check if a waiting thread can be started
					if (thread.getState() == Thread.State.NEW) {
						if (runningThreads < MAX_INSTALLATION_THREADS) {
							thread.start();
							runningThreads++;
						}
					} else {
						runningThreads++;
					}
				}
			}

			if (mQueue.isEmpty()) {
				// The service ends once nothing is left to run; the next start request creates it
				// again.
				stopSelf();
			}
		}
	}
	
	public void addListener(SimpleInstallationListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}
	
	public void removeListener(SimpleInstallationListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Linear search by app id, returning null when the app is not queued. Java monitors are
	 * reentrant, so cancelDownload may call this while already holding mQueue.
	 */
	public InstallationThread getInstallationThread(String app_id) {

		synchronized (mQueue) {
			for (InstallationThread thread : mQueue) {
				if (thread.mApp.id.equals(app_id)) {
					return thread;
				}
			}

			return null;
		}
	}

	/**
	 * Returns the list itself, not a copy, so readers see later changes and should lock mQueue
	 * like the service does.
	 */
	public ArrayList<InstallationThread> getQueue() {
		return mQueue;
	}
	
	/**
	 * Only sets the thread's cancel flag. A started thread sees it at its next check and ends
	 * through onCanceled, which removes it; a thread still NEW never runs, so it is removed and
	 * reported here.
	 */
	public void cancelDownload(String app_id) {
		
		synchronized (mQueue) {
			InstallationThread thread = getInstallationThread(app_id);
			if (thread != null) {
				thread.cancelDownload();
				if (thread.getState() == Thread.State.NEW) {
					// Thread has not started yet. Call remove now. Otherwise this has no effect
					removeFromQueue(app_id);
					notifyListeners(thread.mApp, true);
				}
			}
		}
	}
	
	// Implementation of the InstallationListener interface

	@Override
	public void onPrepare(AppVO app) {
		// Several installation threads can reach onPrepare at once; locking mNM makes them share
		// one DownloadNotification.
		synchronized (mNM) {
			if (mDownloadNotification == null) {
				mDownloadNotification = new DownloadNotification(this);
			}
		}
		
		mDownloadNotification.addApp(app);
		notifyListeners(app, true);
	}

	@Override
	public void onStartDownload(AppVO app) {
		notifyListeners(app, false);
	}

	@Override
	public void onDownloadProgress(AppVO app, long downloadedBytes) {
		mDownloadNotification.updateProgress(app, downloadedBytes);
	    notifyListeners(app, false);
	}

	@Override
	public void onDownloadFinished(AppVO app) {
		mDownloadNotification.removeApp(app);
	    notifyListeners(app, false);
	}

	@Override
	public void onInstalling(AppVO app) {
	    
	    // Posts an auto-cancelling notification under the app's notificationId that opens the
	    // app's detail screen. Using notificationId as the request code keeps each app's
	    // PendingIntent separate, and FLAG_UPDATE_CURRENT refreshes its extras.
	    String installingStr = getResources().getString(R.string.installApp_notification_installing);
	    
	    Notification notification = new Notification(R.drawable.status_downloading, installingStr, System.currentTimeMillis());

	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    Intent intent = AppActivity.getStartIntent(this, app, getString(R.string.a_back), "OTHER:AppCenter:OnInstalling");

	    // The PendingIntent to launch our activity if the user selects this notification
	    PendingIntent contentIntent = PendingIntent.getActivity(this, app.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(this, app.title, installingStr, contentIntent);
	    
	    // Send the notification.
	    mNM.notify(app.notificationId, notification);
	    
		notifyListeners(app, false);
	}

	@Override
	public void onInstallComplete(AppVO app) {

	    String title = getResources().getString(R.string.installApp_notification_installed_ticker, app.title);
	    String text = getResources().getString(R.string.installApp_notification_installed_contentText);

	    Notification notification = new Notification(R.drawable.status_installed, title, System.currentTimeMillis());

	    notification.flags |= Notification.FLAG_AUTO_CANCEL;

	    // Tapping opens the installed app when it has a launch activity, otherwise the app's
	    // detail screen.
	    Intent intent = getPackageManager().getLaunchIntentForPackage(app.packageName);

	    if (intent == null) {
	        intent = AppActivity.getStartIntent(this, app, getString(R.string.a_back), "OTHER:AppCenter:OnInstallComplete");
	    }

	    PendingIntent contentIntent = PendingIntent.getActivity(this, app.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(this, app.title, text, contentIntent);
	    mNM.notify(app.notificationId, notification);
	    
		// Reached from the install observer, not from the thread's run; removal here starts the
		// next waiting thread.
		removeFromQueue(app.id);
		notifyListeners(app, true);
	}

	@Override
	public void onInstallViaPackageInstaller(AppVO app) {
		// The system installer now owns the install and no result comes back, so the entry leaves
		// the queue at once; the APK stays on disk for getInstallationIntent to reuse.
		removeFromQueue(app.id);
		notifyListeners(app, true);
	}

	@Override
	public void onCanceled(AppVO app) {
		// A download cancelled before its first onPrepare has no notification yet.
		if (mDownloadNotification != null) {
			mDownloadNotification.removeApp(app);
		}
		// No cancel is sent when notificationId is -1.
		if (app.notificationId != -1) {
			mNM.cancel(app.notificationId);
		}
		removeFromQueue(app.id);
		notifyListeners(app, true);
	}

	@Override
	public void onError(AppVO app, String error) {
		// Reached from getDownloadURL, downloadFile or the install observer; the error text
		// becomes the notification's content, and tapping reopens the app's detail screen.
		mDownloadNotification.removeApp(app);

	    String title = getResources().getString(R.string.installApp_notification_error_ticker, app.title);

	    Notification notification = new Notification(R.drawable.status_download_failed, title, System.currentTimeMillis());

	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
            
	    Intent intent = AppActivity.getStartIntent(this, app, getString(R.string.a_back), "OTHER:AppCenter:OnError");

	    PendingIntent contentIntent = PendingIntent.getActivity(this, app.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(this, app.title, error, contentIntent);

        mNM.notify(app.notificationId, notification);
        
		removeFromQueue(app.id);
		notifyListeners(app, true);
	}
	
	/**
	 * extendedInfo is true from onStart, onPrepare, cancelDownload and the final callbacks, false
	 * from download start, progress, download end and installing. Listeners run on the reporting
	 * thread while mListeners is locked, so addListener and removeListener wait until the loop
	 * ends.
	 */
	private void notifyListeners(AppVO app, boolean extendedInfo) {
		synchronized (mListeners) {
			for (SimpleInstallationListener listener : mListeners) {
				listener.onInstallationStatusChanged(app.id, extendedInfo);
			}
		}
	}

}
