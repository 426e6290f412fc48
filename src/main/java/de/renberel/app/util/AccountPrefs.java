/*
 * Keeps the account's e-mail, password, remember choice and session deadline, and asks the user
 * for the login in a dialog. The constructor loads what SharedPreferences hold. update and
 * setPassword store new values and open a session, and extendActiveSession keeps one alive.
 * addCredentials puts the login on each outgoing request, and the dialog's OK button stores the
 * entered login, then repeats the request that needed it.
 */
package de.renberel.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.interfaces.Repeatable;
import de.renberel.appcenter.R;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The account's login and its session. The login goes with every request; a password that is not
 * remembered lives in memory only. A session is active while the password was entered or used
 * within SESSION_DURATION.
 */
public class AccountPrefs {

	public enum AccountCredentialState { NOT_AVAILABLE, BAD_CREDENTIALS, CORRECT }

	private static final String PREFERENCES_KEY_EMAIL = "ae";
	private static final String PREFERENCES_KEY_PASSWORD = "ap";
	/**
	 * 15 minutes in milliseconds.
	 */
	private static final long SESSION_DURATION = 15 * 60 * 1000L;

	private final RenbeRelApp mApp;
	public volatile AccountCredentialState mAccountCredentialState = AccountCredentialState.NOT_AVAILABLE;
	public String mEmailAddress;
	private volatile String mPassword;
	private boolean mRemember;
	/**
	 * Starts at 0, so a password loaded at start-up opens no session until setPassword runs.
	 */
	private long mSessionEnd;
	private boolean mDialogShown;

	public AccountPrefs(RenbeRelApp app) {
		mApp = app;
		final SharedPreferences settings = settings();
		mEmailAddress = settings.getString(PREFERENCES_KEY_EMAIL, null);
		mPassword = settings.getString(PREFERENCES_KEY_PASSWORD, null);
		// A stored password means the user chose to remember it before.
		mRemember = mPassword != null;
	}

	private SharedPreferences settings() {
		return mApp.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Only a session that is still open is extended: with the deadline at 10:15, a call at 10:10
	 * moves it to 10:25 and returns true, while a call at 10:16 returns false and the session
	 * stays expired.
	 */
	public synchronized boolean extendActiveSession() {
		final long now = System.currentTimeMillis();
		if (now < mSessionEnd) {
			mSessionEnd = now + SESSION_DURATION;
			return true;
		}
		return false;
	}

	public boolean isLoginSpecified() {
		return mEmailAddress != null && mPassword != null;
	}

	public synchronized void setPassword(String password) {
		mPassword = password;
		mSessionEnd = System.currentTimeMillis() + SESSION_DURATION;
		if (mRemember) {
			// commit writes synchronously; without remember the password stays in memory only.
			settings().edit().putString(PREFERENCES_KEY_PASSWORD, password).commit();
		}
	}

	public synchronized void update(String email, String password, boolean remember) {
		mEmailAddress = email;
		mRemember = remember;
		// Putting a null password removes the stored one, so turning remember off also forgets the
		// password on disk.
		settings().edit().putString(PREFERENCES_KEY_EMAIL, email)
			.putString(PREFERENCES_KEY_PASSWORD, remember ? password : null).commit();
		// Runs after the write so the in-memory password and the new session follow the stored
		// values; with remember on, it writes the password a second time.
		setPassword(password);
	}

	/**
	 * Adds the login to a request, when there is one.
	 */
	void addCredentials(List<NameValuePair> params) {
		if (isLoginSpecified()) {
			params.add(new BasicNameValuePair("email", mEmailAddress));
			params.add(new BasicNameValuePair("pw", mPassword));
		}
	}

	public void showDialog(Context context, Repeatable retry) {
		showLoginDialog(context, R.string.ad_title, R.string.ad_intro, retry);
	}

	/**
	 * Shown after a 401: a warning when the stored login was refused, else the request to log in.
	 */
	public void showUnauthorizedDialog(boolean showWarningIfInvalid, Context context, Repeatable retry) {
		// Without a full login there is nothing to call invalid, so the plain prompt is shown even
		// when the warning was asked for.
		final boolean invalid = showWarningIfInvalid && isLoginSpecified();
		showLoginDialog(context, R.string.unauthorized_title, invalid ? R.string.unauthorized_msg : R.string.unauthorized_prompt, retry);
	}

	/**
	 * Returns true only when the dialog was shown because the e-mail or password is missing.
	 */
	public boolean showDialogIfRequired(Activity activity, Repeatable retry) {
		if (isLoginSpecified())
			return false;
		showDialog(activity, retry);
		return true;
	}

	/**
	 * Asks for the login at most once while the app runs.
	 */
	public void showDialogIfRequiredAndNotShown(Activity activity, Repeatable retry) {
		if (!mDialogShown) {
			// Stays false while a login exists, so if the login goes missing later the dialog can
			// still come up once.
			mDialogShown = showDialogIfRequired(activity, retry);
		}
	}

	void showLoginDialog(Context context, int titleResId, int introResId, final Repeatable retry) {
		final View view = View.inflate(context, R.layout.account_data, null);
		((TextView) view.findViewById(R.id.ad_intro)).setText(introResId);
		final EditText email = (EditText) view.findViewById(R.id.accountDataEmail);
		final EditText password = (EditText) view.findViewById(R.id.accountDataPassword);
		final CheckBox remember = (CheckBox) view.findViewById(R.id.accountDataRemember);
		email.setText(mEmailAddress);
		// Remember is ticked in advance for a first login, when no e-mail is known yet.
		remember.setChecked(mRemember || mEmailAddress == null);
		final AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(titleResId);
		alert.setView(view);
		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String e = email.getText().toString().trim();
				final String p = password.getText().toString();
				// An e-mail that is empty after trimming, or an empty password, closes the dialog
				// without saving or retrying.
				if (e.length() > 0 && p.length() > 0) {
					update(e, p, remember.isChecked());
					if (retry != null) {
						retry.repeatRequest();
					}
				}
			}
		});
		alert.setNegativeButton(R.string.button_cancel, null);
		alert.show();
	}
}
