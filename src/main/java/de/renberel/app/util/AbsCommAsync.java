/*
 * Runs one server request on a worker thread and turns its outcome into progress-view state. run
 * posts the refresh animation to the main thread, builds the query and form parameters through the
 * subclass, and sends them through the app's communicator. It then hands the JSON to handleResult,
 * while HTTP 304, 401 and other codes go to handleNotModified, handleUnauthorized and handleError.
 * On every path the animation is hidden and the shared updating flag is cleared, so whoever set
 * the flag can start the next request.
 */
package de.renberel.app.util;

import android.os.Handler;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base class for a background request that reports through a ProgressViewController: the spinners
 * run while it is sent, and a failure becomes the controller's warning. The updating flag that the
 * starter took is released when it ends.
 */
public abstract class AbsCommAsync implements Runnable {

	private final String mTag = getClass().getSimpleName();
	private final RenbeRelApp mCommApp;
	private final Handler mCommHandler;
	private final ProgressViewController mCommProgressViewController;
	private final AtomicBoolean mCommUpdating;
	/**
	 * Read once at construction, so a language change while the request runs alters neither the
	 * query nor what the subclass stores under mLanguage.
	 */
	protected final String mLanguage;

	public AbsCommAsync(RenbeRelApp app, Handler handler, ProgressViewController progressViewController, AtomicBoolean updating) {
		mCommApp = app;
		mCommHandler = handler;
		mCommProgressViewController = progressViewController;
		mCommUpdating = updating;
		mLanguage = app.mPreferences.mLanguage;
	}

	protected abstract String createQueryForURL(String language);

	protected ArrayList<NameValuePair> getPostParams(String language) {
		return null;
	}

	protected abstract void handleResult(JSONObject json) throws Exception;

	/**
	 * Returning true tells run that the subclass dealt with this status, so nothing is logged and
	 * no warning is set.
	 */
	protected boolean handleError(int statusCode) {
		return false;
	}

	protected void handleUnauthorized() {
		mCommProgressViewController.setWarning(new HttpResponseException(401, "Unauthorized"));
	}

	protected void handleNotModified() {
	}

	protected void addSelectedCurrency(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("selcur", mCommApp.mPreferences.getCurrencyCode()));
	}

	@Override
	public void run() {
		mCommHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.SHOW_REFRESH_ANIMATION, mCommProgressViewController));
		try {
			final JSONObject result = mCommApp.mCommunicator.executeQuery(createQueryForURL(mLanguage), getPostParams(mLanguage));
			// Cleared only after the query succeeded and before handleResult, so an exception
			// thrown while handling the result still sets a fresh warning.
			mCommProgressViewController.resetWarning();
			handleResult(result);
		} catch (HttpResponseException e) {
			final int statusCode = e.getStatusCode();
			// A 304 counts as no change: by default nothing happens, and any earlier warning
			// stays.
			if (statusCode == 304) {
				handleNotModified();
			} else if (statusCode == 401) {
				handleUnauthorized();
			} else if (!handleError(statusCode)) {
				Log.e(mTag, "Error while sending", e);
				mCommProgressViewController.setWarning(e);
			}
		} catch (Exception e) {
			Log.e(mTag, "Error while sending", e);
			mCommProgressViewController.setWarning(e);
		} finally {
			// Both steps sit in finally so the spinner stops and the flag is released even after
			// an exception; a flag left true would block later updates. The flag may be null when
			// no caller guards against overlapping runs.
			mCommHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.HIDE_REFRESH_ANIMATION, mCommProgressViewController));
			if (mCommUpdating != null) {
				mCommUpdating.set(false);
			}
		}
	}
}
