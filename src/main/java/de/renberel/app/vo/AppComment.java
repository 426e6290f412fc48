/*
 * Parses comments from a JSON object and builds the view for one. The parser keeps array order,
 * returns an empty list when "comments" is absent, and throws JSONException when any field is
 * missing. toView stacks a bold header of author, date and time, then a RatingView, then the text,
 * all coloured by skin.
 */
package de.renberel.app.vo;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.views.RatingView;
import de.renberel.appcenter.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's comment on an app with its 1-5 star rating.
 */
public class AppComment {

	public int id;
	public int rating;
	public String text;
	public String author;
	/**
	 * Milliseconds since the epoch, as passed to Date.
	 */
	public long creationDate;

	public static ArrayList<AppComment> getCommentsFromJSONObject(JSONObject json) throws JSONException {
		final ArrayList<AppComment> comments = new ArrayList<AppComment>();
		final JSONArray array = json.optJSONArray("comments");
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject o = array.getJSONObject(i);
			final AppComment c = new AppComment();
			c.id = o.getInt("id");
			c.rating = o.getInt("r");
			c.text = o.getString("txt");
			c.author = o.getString("cb_pn");
			c.creationDate = o.getLong("cd");
			comments.add(c);
		}
		return comments;
	}

	public android.view.View toView(Context context, DateFormat df, DateFormat tf, boolean darkSkin) {
		// Eight density-independent pixels converted to pixels and truncated; at density 1.5 that
		// is 12 pixels.
		final int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		final TextView head = new TextView(context);
		final Date date = new Date(creationDate);
		// df formats the date part and tf the time part of the same instant.
		head.setText(author + ", " + df.format(date) + " " + tf.format(date));
		head.setTypeface(null, Typeface.BOLD);
		// darkSkin picks the dark or the default colour resources for header and body alike.
		head.setTextColor(context.getResources().getColor(darkSkin ? R.color.head_text_dark : R.color.head_text_default));
		layout.addView(head);
		final RatingView ratingView = new RatingView(context);
		ratingView.setRating(rating);
		layout.addView(ratingView);
		final TextView body = new TextView(context);
		body.setText(text);
		body.setTextColor(context.getResources().getColor(darkSkin ? R.color.main_text_dark : R.color.main_text_default));
		layout.addView(body);
		return layout;
	}
}
