/*
 * Writes usage events to the debug log under the class name; only page views can be switched off.
 */
package de.renberel.app.util;

import android.util.Log;

import de.renberel.app.RenbeRelApp;

import java.util.ArrayList;

/**
 * Usage tracking. A stand-in for the maker's tracking service: it writes the events to the log
 * and sends nothing.
 */
public class EventTracker {

	private static final String TAG = EventTracker.class.getSimpleName();
	/**
	 * Once stop has run, page views are never logged again; the static event methods do not look
	 * at this flag.
	 */
	private boolean mStopped;

	public EventTracker(RenbeRelApp app) {
	}

	public void trackPageView(String path) {
		if (!mStopped)
			Log.d(TAG, "page view " + path);
	}

	public void stop() {
		mStopped = true;
	}

	public static void trackEvent(String event, String appId, boolean isUpdate, RenbeRelApp app) {
		Log.d(TAG, event + " " + appId + (isUpdate ? " (update)" : ""));
	}

	public static void trackMultipleViewsOnlyInstalls(ArrayList<String> appIds, RenbeRelApp app) {
		Log.d(TAG, "views " + appIds);
	}
}
