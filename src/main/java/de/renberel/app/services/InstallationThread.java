/*
 * Downloads one app's APK and installs it, reporting each stage to an InstallationListener. run
 * registers the referrer, may call the install tracking URL, asks the server for a download URL,
 * streams the file into app-private storage, then installs. The install goes directly through a
 * reflected PackageManager.installPackage call with a result observer, or through the system
 * installer. mCanceled is set by cancelDownload from another thread and checked between stages and
 * during the transfer; a cancel always ends in onCanceled. mStatus moves from WAITING through
 * PREPARING, DOWNLOADING and INSTALLING to FINISHED.
 */
package de.renberel.app.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.interfaces.InstallationListener;
import de.renberel.app.util.EventTracker;
import de.renberel.app.vo.AppVO;
import de.renberel.appcenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InstallationThread extends Thread {

	protected static final String TAG = InstallationThread.class.getSimpleName();

	/**
	 * Prefix of exception messages that getSafeMessage replaces with a localized text.
	 */
	private static final String HOST_IS_UNRESOLVED = "Host is unresolved";

	private static final int BUFFER_SIZE = 2048;
	/**
	 * Return code from the install observer that counts as a successful install.
	 */
	private static final int SUCCEEDED = 1;

	/**
	 * Bit flags for the int argument of the reflected installPackage call; installDirectly only
	 * ever sets INSTALL_REPLACE_EXISTING.
	 */
	public static final int INSTALL_FORWARD_LOCK = 0x00000001;
    public static final int INSTALL_REPLACE_EXISTING = 0x00000002;
    public static final int INSTALL_ALLOW_TEST = 0x00000004;
    public static final int INSTALL_EXTERNAL = 0x00000008;
    public static final int INSTALL_INTERNAL = 0x00000010;
    
    
	/**
	 * Values of mStatus in the order run reaches them; a cancel or error before installing leaves
	 * the earlier value in place.
	 */
	public final static int STATUS_WAITING = 0;
    public final static int STATUS_PREPARING = 1;
    public final static int STATUS_DOWNLOADING = 2;
    public final static int STATUS_INSTALLING = 3;
    public final static int STATUS_FINISHED = 4;
    
	public final AppVO mApp;
	/**
	 * Written by this thread and by the install observer, read by other threads.
	 */
	public int mStatus = STATUS_WAITING;

	protected final InstallationListener mListener;
	protected final Context mContext;

	private final String mFileName;
	private final RenbeRelApp mRenbeRelApp;
	private String mDownloadURL;
	/**
	 * Volatile because cancelDownload runs on the service's thread while run and the read loop
	 * poll it here.
	 */
	private volatile boolean mCanceled;
	private final String mDownloadSource;

	/**
	 * Always points at the path for mFileName; set by getInstallationIntent, downloadFile and
	 * run's failure path.
	 */
	protected File mFile;
	/**
	 * Whether the app was installed when run began; sent to the server as the update flag and to
	 * tracking.
	 */
	private boolean mUpdate;
	    
	public InstallationThread(final AppVO app, final Context context, RenbeRelApp renbeRelApp,
			final InstallationListener listener, final String downloadSource) {
		super();

		mApp = app;
		mContext = context;
		mRenbeRelApp = renbeRelApp;
		mListener = listener;
		mFileName = getFileName(app.id);
		mDownloadSource = downloadSource;
	}
	
	/**
	 * Commas in the id become underscores, so "a,b" maps to "a_b.apk"; getInstallationIntent uses
	 * the same name to find a kept download.
	 */
	public static String getFileName(final String app_id) {
		return app_id.replace(',', '_') + ".apk";
	}
	
	@Override
	public void run() {
		mRenbeRelApp.addToReferrerMap(mApp);
		
		// Decided before any download, so an app installed meanwhile still counts as a fresh
		// install here.
		mUpdate = mApp.isInstalled(mContext);
        
        mRenbeRelApp.mDbAdapter.setAppTracked(mApp.id, mUpdate);

		// A cancel can arrive before run even starts; every later stage checks the flag again.
		if (mCanceled) {
			mListener.onCanceled(mApp);
		} else {
			
			// The tracking URL is called from here only when it is set, non-empty and not marked
			// external; a referrer it returns replaces the stored one and is registered again.
			if (mApp.trackingInfo.installTrackingURL != null &&
				mApp.trackingInfo.installTrackingURL.length() > 0 &&
				!mApp.trackingInfo.installTrackingExternal) {
                
				String referrer = mRenbeRelApp.callTrackingUrlAndExtractReferrer(mApp.trackingInfo);
				if (referrer != null) {
					mApp.trackingInfo.installReferrer = referrer;
				    mRenbeRelApp.addToReferrerMap(mApp);
				}
				
			}
			
			// A false result means getDownloadURL already reported the error, so run simply ends.
			if (getDownloadURL()) {
			    if (mCanceled) {
			    	mListener.onCanceled(mApp);
			    } else {
			    	// True means the read loop ended by completion or cancel, and only an
			    	// uncanceled transfer goes on to install; false means an error was reported,
			    	// so the partial file is removed here.
			    	if (downloadFile()) {
			    		if (mCanceled) {
			    			mListener.onCanceled(mApp);
						} else {
							EventTracker.trackEvent("DOWNLOAD_FINISHED", mApp.id, mUpdate, mRenbeRelApp);
							install();
						}
			    	} else {
			    		// Delete temp file
						mFile = mContext.getFileStreamPath(mFileName);
						if (mFile != null && mFile.exists()) {
							mFile.delete();
						}
					}
			    }
			}
			
		}
	}

	public void cancelDownload() {
		mCanceled = true;
	}
	
	/**
	 * Asks the server ("app-gdu") for the APK's URL, firing onPrepare before any network call.
	 * Status ok stores the URL and returns true; appNotPurchased reports a localized error; any
	 * other status is thrown so the catch reports it like a communication failure.
	 */
	private boolean getDownloadURL() {
		mStatus = STATUS_PREPARING;
		mListener.onPrepare(mApp);

		boolean result = false;

		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("pname", mApp.id));
	    params.add(new BasicNameValuePair("aid", String.valueOf(mApp.assetId)));
	    params.add(new BasicNameValuePair("update", mUpdate ? "1" : "0"));
	    params.add(new BasicNameValuePair("downloadsource", mDownloadSource));

		try {

			final JSONObject json = mRenbeRelApp.mCommunicator.executeQuery("app-gdu", params);

			String status = json.getString("status");

			if (status.equals("ok")) {
				mDownloadURL = json.getString("url");
				result = true;
			} else if (status.equals("appNotPurchased")) {
			    mListener.onError(mApp, mContext.getResources().getString(R.string.installErrorAppNotPurchased));
			} else {
				throw new Exception("Unknown status: " + status);
			}

		} catch (Exception ex) {
			Log.e(TAG, "Filed to get download URL", ex);
			notifyListenerOfError(ex);
		}

		return result;
	}

	/**
	 * Streams mDownloadURL into app-private storage, first deleting any earlier file of the same
	 * name. Returns false after reporting an error. Returns true when the read loop ended, at end
	 * of stream or because mCanceled was set; in the canceled case it deletes the file itself.
	 * Only a complete, uncanceled transfer calls onDownloadFinished.
	 */
	@SuppressLint("WorldReadableFiles")
	private boolean downloadFile() {
		mStatus = STATUS_DOWNLOADING;

		// True once the transfer loop has ended, also when the download was canceled
		boolean result = false;
		boolean success = false;

		mListener.onStartDownload(mApp);
		
		// Open file
		mFile = mContext.getFileStreamPath(mFileName);
		if (mFile == null) {
			Log.e(TAG, "Failed to create temp file");
			String error = mContext.getResources().getString(R.string.downloadErrorCreateTmpFile);
			mListener.onError(mApp, error);
		} else {
			if (mFile.exists()) {
				// Delete previous downloads
				mFile.delete();
			}
			
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				// World-readable so the system installer, running as another app, can read the
				// file through its file URI.
				fos = mContext.openFileOutput(mFileName, Context.MODE_WORLD_READABLE);
			} catch (final Exception ex) {
				Log.e(TAG, "Error opening file " + mFileName, ex);
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (final IOException ioe) {
					// ignored
				}
				notifyListenerOfError(ex);
				return false;
			}
			
			try {
				// Start download
				final HttpClient httpClient = mRenbeRelApp.mCommunicator.createHttpClient(10000, true);
				final HttpGet request = new HttpGet(mDownloadURL);
				
				final HttpResponse response = httpClient.execute(request);
				
				final int statusCode = response.getStatusLine().getStatusCode();
				// Any status but 200 is reported with its code and leaves result false, so run
				// deletes the empty file.
				if (statusCode != HttpStatus.SC_OK) {
					String error = "Failed to download file; status = " + statusCode;
					Log.e(TAG, error);
					error = mContext.getResources().getString(R.string.downloadErrorWithCode, Integer.valueOf(statusCode));
					mListener.onError(mApp, error);
				} else {
					final HttpEntity entity = response.getEntity();
					if (entity == null) {
						String error = "Failed to download file; entity is null.";
						Log.e(TAG, error);
						error = mContext.getResources().getString(R.string.downloadErrorNoEntity);
						mListener.onError(mApp, error);
					} else {
						is = entity.getContent();
						int downloadedBytes = 0;
						int readBytes = 0;
						long lastUIUpdate = 0;
						final byte[] buffer = new byte[BUFFER_SIZE];
						while (true) {
							// Check if download was canceled
							if (mCanceled) {
								break;
							} else {
								// read returns -1 at end of stream, which ends the loop as a
								// success.
								readBytes = is.read(buffer);
								downloadedBytes += readBytes;

								// Last buffer?
								if (readBytes != -1) {
									fos.write(buffer, 0, readBytes);

									// Update UI (Not more then 10 times per second)
									final long currentTime = System.nanoTime();
									if (currentTime - lastUIUpdate > 100000000) {
										mListener.onDownloadProgress(mApp, downloadedBytes);
										lastUIUpdate = currentTime;
									}
								} else {
									success = true;
									break;
								}
							}
						}

						// check if download was canceled
						if (mCanceled) {
							// Aborting drops the connection; clearing is leaves the finally block
							// to close only fos.
							request.abort();
							is = null;
						}
						// True for both the canceled and the complete case; success tells them
						// apart below.
						result = true;
					}
				}
				
				
			} catch (final Exception ex) {
				Log.e(TAG, "Error downloading file", ex);
				mFile.delete();
				notifyListenerOfError(ex);
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					// fos is never null here, since a failed open already returned.
					fos.close();
				} catch (final Exception ex) {
					Log.e(TAG, "Error closig stream", ex);
					notifyListenerOfError(ex);
					// A close failure is reported and turns the result into false even after a
					// complete transfer, so run deletes the file.
					return false;
				}
			}
			
			if (result) {
				if (!mCanceled && success) {
					// finished
					mListener.onDownloadFinished(mApp);
				} else {
					// Delete temp file
					mFile.delete();
				}
			}
		}

		return result;
	}

	/**
	 * A direct install needs the install-packages permission recorded in mInstallPackagesGranted;
	 * without it the user confirms in the system installer.
	 */
	private void install() {
		mStatus = STATUS_INSTALLING;

		if (mRenbeRelApp.mInstallPackagesGranted) {
			installDirectly();
		} else {
		    installViaPackageInstaller();
		}
	}
	
    private void installDirectly() {
		mListener.onInstalling(mApp);

		int installFlags = 0;

        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = null;
        try {
           // GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept; any
           // match makes the install replace the existing package.
           pi = pm.getPackageInfo(mApp.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pi != null) {
            installFlags |= INSTALL_REPLACE_EXISTING;
        }
        
        try {
            // installPackage is looked up on the concrete PackageManager class with the signature
            // (Uri, IPackageInstallObserver, int, String). Its result arrives later through
            // PackageInstallObserver, and any lookup or invocation failure is reported as an
            // error.
            Method m = pm.getClass().getDeclaredMethod(
                    "installPackage", 
                    new Class[] { Uri.class, IPackageInstallObserver.class, Integer.TYPE, String.class });
            m.invoke(pm, 
                    new Object[] { Uri.fromFile(mFile),
                            new PackageInstallObserver(), installFlags, mContext.getPackageName() });
        } catch (Exception ex) {
            Log.e(TAG, "Error while reflecting", ex);
            notifyListenerOfError(ex);
        }
    }

    /**
     * Receives the install result; the APK is deleted either way, and any code other than
     * SUCCEEDED is shown in the error text.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            mFile.delete();

            if (returnCode == SUCCEEDED) {
                mStatus = STATUS_FINISHED;
                mListener.onInstallComplete(mApp);
            } else {
                String error = mContext.getResources().getString(R.string.installErrorWithCode, returnCode);
                mStatus = STATUS_FINISHED;
                mListener.onError(mApp, error);
            }
        }
    }
	
	private void installViaPackageInstaller() {
	    // NEW_TASK is needed because the activity starts from the application context. The file is
	    // kept, so a later request for the same app finds it through getInstallationIntent.
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    mRenbeRelApp.startActivity(intent);

	    // Marked finished without waiting for the user's choice, since the installer reports
	    // nothing back.
	    mStatus = STATUS_FINISHED;
	    mListener.onInstallViaPackageInstaller(mApp);
	}
	

	private void notifyListenerOfError(final Exception ex) {

		String error;

		// HTTP errors show their status code, all others the text from getSafeMessage.
		if (ex instanceof HttpResponseException) {
			error = mContext.getResources().getString(R.string.communicationErrorWithCode, Integer.valueOf(((HttpResponseException) ex).getStatusCode()));
		} else {
			error = mContext.getResources().getString(R.string.communicationError, getSafeMessage(ex));
		}

		mListener.onError(mApp, error);
	}

	/**
	 * Never returns null: an exception without a message yields its class simple name, such as
	 * NullPointerException, and an unresolved-host message is swapped for a localized one.
	 */
	private String getSafeMessage(final Exception ex) {
		// Force to get a sufficient error message
		String message = ex.getMessage();

		if (message == null) {
			message = ex.getClass().getSimpleName();
		} else {
			if (message.startsWith(HOST_IS_UNRESOLVED)) {
				message = mContext.getResources().getString(R.string.downloadErrorHostIsUnresolved);
			}
		}

		return message;
	}
	
	/**
	 * Called by the service before queueing; returns an installer intent for a kept APK, or null,
	 * and sets mFile as a side effect.
	 */
	public Intent getInstallationIntent() {
		mFile = mContext.getFileStreamPath(mFileName);

		Intent intent = null;

		// A kept file of an app that is installed now is an older version, so the update is
		// downloaded anew.
		if (mFile.exists() && !mApp.isInstalled(mContext)) {
			// Launch installer intend
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(mFile), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}
}
