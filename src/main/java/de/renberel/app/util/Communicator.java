/*
 * Builds each request from the caller's parameters plus the shared ones, posts it with a fresh
 * HTTP client that is shut down afterwards, and parses the reply as JSON. Any status other than
 * 200 becomes an HttpResponseException, which AbsCommAsync sorts into not-modified, unauthorized
 * and other errors. The class is also the ServiceConnection of LocationService: while that service
 * is connected, the last known location goes with every request.
 */
package de.renberel.app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.services.LocationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the requests to the app-store server: a form POST to the server address plus the query,
 * with the language, the device id, the login and the location added, and a JSON object back.
 * The server address is the setting PREFERENCES_KEY_SERVER, else the one of raw/customization.
 */
public class Communicator implements ServiceConnection {

	public static final String PREFERENCES_KEY_SERVER = "server";
	/**
	 * Used for both the connection timeout and the read timeout, 20 seconds each.
	 */
	private static final int TIMEOUT = 20000;

	private final RenbeRelApp mApp;
	private final String mDefaultServer;
	/**
	 * Set and cleared by the service callbacks on the main thread and read by request threads,
	 * hence volatile.
	 */
	private volatile LocationService mLocationService;

	public Communicator(RenbeRelApp app, String defaultServer) {
		mApp = app;
		mDefaultServer = defaultServer;
	}

	private String getServer() {
		final SharedPreferences settings = mApp.getSharedPreferences(Preferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
		final String server = settings.getString(PREFERENCES_KEY_SERVER, mDefaultServer);
		// A setting without a trailing slash gets one, so a query such as app-rec is appended as a
		// path segment.
		return server.endsWith("/") ? server : server + "/";
	}

	/**
	 * Any status other than 200 throws HttpResponseException with that status.
	 */
	public JSONObject executeQuery(String query, List<NameValuePair> postParams) throws IOException, JSONException {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		if (postParams != null) {
			params.addAll(postParams);
		}
		// Shared parameters follow the caller's. The login is added only when both e-mail and
		// password are known.
		params.add(new BasicNameValuePair("lang", mApp.mPreferences.mLanguage));
		params.add(new BasicNameValuePair("did", mApp.mPreferences.getCreateCustomAndroidId(false)));
		mApp.mAccountPrefs.addCredentials(params);
		// Read once into a local because the service may disconnect between the null check and the
		// call.
		final LocationService locationService = mLocationService;
		final Location location = locationService != null ? locationService.getLastKnownLocation() : null;
		if (location != null) {
			params.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			params.add(new BasicNameValuePair("lon", String.valueOf(location.getLongitude())));
		}

		final HttpPost request = new HttpPost(getServer() + query);
		request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		final HttpClient client = createHttpClient(TIMEOUT, true);
		final String body;
		try {
			final HttpResponse response = client.execute(request);
			final int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so the entity is consumed. A missing entity
			// gives an empty string, which JSONObject rejects with a JSONException.
			body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
			if (status != 200) {
				// 304 and 401 also land here, so callers only ever see them as exceptions.
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
		} finally {
			// Each call creates its own client and shuts it down, so no connection outlives the
			// request.
			client.getConnectionManager().shutdown();
		}
		final JSONObject json = new JSONObject(body);
		// The account's billing currency comes with the replies of its payment calls, which all
		// carry a status; an app object's bcu is only the currency selected for display.
		if (json.has("bcu") && json.has("status")) {
			mApp.mPreferences.setHasBillingCurrency(true);
		}
		return json;
	}

	/**
	 * With followRedirects false, 3xx answers are left to the caller.
	 */
	public HttpClient createHttpClient(int timeoutMs, boolean followRedirects) {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMs);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
		HttpClientParams.setRedirecting(httpParams, followRedirects);
		return new DefaultHttpClient(httpParams);
	}

	public void bindLocationService() {
		mApp.bindService(new Intent(mApp, LocationService.class), this, Context.BIND_AUTO_CREATE);
	}

	public void unbindLocationService() {
		if (mLocationService != null) {
			// Unbinds only after a connection was made. The field is cleared here because
			// onServiceDisconnected is not called on an unbind.
			mApp.unbindService(this);
			mLocationService = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A binder of any other type leaves the location unused.
		if (service instanceof LocationService.LocalBinder)
			mLocationService = ((LocationService.LocalBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mLocationService = null;
	}

	/**
	 * The device facts the server filters apps by, and whether apps only the market app offers
	 * are wanted.
	 */
	public static void addClientModelCompatibilityInfo(ArrayList<NameValuePair> params, boolean displayMarketApps) {
		// The system display metrics give the device's own density, whatever the app's
		// configuration.
		final DisplayMetrics dm = android.content.res.Resources.getSystem().getDisplayMetrics();
		params.add(new BasicNameValuePair("sdk", String.valueOf(Build.VERSION.SDK_INT)));
		params.add(new BasicNameValuePair("dpi", String.valueOf(dm.densityDpi)));
		params.add(new BasicNameValuePair("dma", displayMarketApps ? "1" : "0"));
	}
}
