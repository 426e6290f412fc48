/*
 * Reads the balance, currency and booking range from a JSON object; getLong, getString and getInt
 * throw JSONException when a key is missing or has the wrong type.
 */
package de.renberel.app.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's balance and the first and last month with bookings (months 1-based).
 */
public class AccountStatement {

	public long balance;
	public String currency;
	public int startMonth, startYear, endMonth, endYear;

	public AccountStatement(JSONObject json) throws JSONException {
		balance = json.getLong("bal");
		currency = json.getString("cur");
		startMonth = json.getInt("sm");
		startYear = json.getInt("sy");
		endMonth = json.getInt("em");
		endYear = json.getInt("ey");
	}
}
