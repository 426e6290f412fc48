/*
 * Shows the account login dialog from the app's account preferences, with its own title and intro
 * text, over the activity passed to start().
 */
package de.renberel.app.util;

import android.app.Activity;

import de.renberel.app.RenbeRelApp;
import de.renberel.appcenter.R;

/**
 * The login that a partner's build asks for on start.
 */
public class PartnerLogin {

	private final RenbeRelApp mApp;

	public PartnerLogin(RenbeRelApp app, Activity activity) {
		mApp = app;
	}

	public void start(Activity activity) {
		mApp.mAccountPrefs.showLoginDialog(activity, R.string.ad_title, R.string.ad_startup_intro, null);
	}
}
