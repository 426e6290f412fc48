/*
 * Parses the "details" array of a month's JSON into bookings, keeping array order. A missing array
 * gives an empty list and a missing "d" key gives a null detail. Any other missing key throws
 * JSONException and fails the whole list.
 */
package de.renberel.app.vo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One booking of a month: its type, an optional detail, the time and the formatted change of the
 * balance.
 */
public class AccountStatementMonthDetail {

	public String type;
	public String detail;
	public long date;
	public String accBalChange;

	public static ArrayList<AccountStatementMonthDetail> getDetailsFromJSONObject(JSONObject json) throws JSONException {
		final ArrayList<AccountStatementMonthDetail> details = new ArrayList<AccountStatementMonthDetail>();
		final JSONArray array = json.optJSONArray("details");
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject o = array.getJSONObject(i);
			final AccountStatementMonthDetail d = new AccountStatementMonthDetail();
			d.type = o.getString("t");
			d.detail = o.has("d") ? o.getString("d") : null;
			d.date = o.getLong("dt");
			d.accBalChange = o.getString("c");
			details.add(d);
		}
		return details;
	}
}
