/*
 * Fills the install tracking fields either from an app cursor row, starting at FIRST_COLUMN, or
 * from a JSON object in which each key is keyPrefix followed by a fixed suffix.
 */
package de.renberel.app.vo;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the install of an app is tracked: a URL to call on install, whether it opens in the
 * browser, the referrer it gave, and whether top apps send the user to the market app.
 */
public class TrackingInfoVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The column of the first tracking value in an app cursor; the ones before belong to AppVO. */
	public static final int FIRST_COLUMN = 32;

	public String installTrackingURL;
	public boolean installTrackingExternal;
	public String installReferrer;
	public boolean fromRecommendationsToGooglePlay;

	public void load(Cursor cursor) {
		installTrackingURL = cursor.getString(FIRST_COLUMN);
		// Only a stored 1 reads as true; 0 and any other value read as false.
		installTrackingExternal = cursor.getInt(FIRST_COLUMN + 1) == 1;
		fromRecommendationsToGooglePlay = cursor.getInt(FIRST_COLUMN + 2) == 1;
	}

	public void load(JSONObject json, String keyPrefix) throws JSONException {
		// A missing URL key gives null, and missing flags give false.
		installTrackingURL = json.has(keyPrefix + "itu") ? json.getString(keyPrefix + "itu") : null;
		installTrackingExternal = json.optBoolean(keyPrefix + "ite", false);
		fromRecommendationsToGooglePlay = json.optBoolean(keyPrefix + "rgp", false);
	}
}
