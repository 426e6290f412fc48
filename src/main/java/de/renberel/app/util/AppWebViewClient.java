/*
 * Hands every link tapped in a WebView to the system's view action, so the page opens in an
 * external app.
 */
package de.renberel.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the links of the HTML that screens show in the browser instead of the WebView.
 */
public class AppWebViewClient extends WebViewClient {

	private final Activity mActivity;

	public AppWebViewClient(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		viewUriInBrowser(mActivity, Uri.parse(url), 0);
		// Returning true stops the WebView from loading the link itself.
		return true;
	}

	public static void viewUriInBrowser(Context context, Uri uri, int intentFlags) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(intentFlags);
		try {
			// When no app can view the URI the tap is dropped silently. A context that is not an
			// activity needs FLAG_ACTIVITY_NEW_TASK in intentFlags.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no browser
		}
	}
}
