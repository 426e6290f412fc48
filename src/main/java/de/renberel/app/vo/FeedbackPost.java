/*
 * Parses feedback posts from a JSON object and builds the view for one. Parsing keeps array order,
 * returns an empty list when "posts" is absent, and throws JSONException when any field is
 * missing. toView stacks a bold title, a grey line of author, date and time, and a WebView that
 * renders the HTML content.
 */
package de.renberel.app.vo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post in the feedback thread of a beta app; its content is HTML.
 */
public class FeedbackPost {

	public int id;
	public String title;
	public String content;
	public String author;
	/**
	 * Milliseconds since the epoch, turned into a Date in toView.
	 */
	public long creationDate;

	public static ArrayList<FeedbackPost> getPostsFromJSONObject(JSONObject json) throws JSONException {
		final ArrayList<FeedbackPost> posts = new ArrayList<FeedbackPost>();
		final JSONArray array = json.optJSONArray("posts");
		for (int i = 0; array != null && i < array.length(); i++) {
			final JSONObject o = array.getJSONObject(i);
			final FeedbackPost p = new FeedbackPost();
			p.id = o.getInt("id");
			p.title = o.getString("tit");
			p.content = o.getString("content");
			p.author = o.getString("cb_pn");
			p.creationDate = o.getLong("cd");
			posts.add(p);
		}
		return posts;
	}

	public View toView(Context context, AppWebViewClient client, int greyColor, int headTextColor, DateFormat df, DateFormat tf) {
		// Eight density-independent pixels converted to pixels and truncated; at density 2 that is
		// 16.
		final int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		final TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setTextColor(headTextColor);
		layout.addView(titleView);
		final TextView info = new TextView(context);
		final Date date = new Date(creationDate);
		// df formats the date and tf the time of the same instant.
		info.setText(author + ", " + df.format(date) + " " + tf.format(date));
		info.setTextColor(greyColor);
		layout.addView(info);
		final WebView body = new WebView(context);
		// The client is set before displayHtml so that it is already in place when the content
		// loads.
		body.setWebViewClient(client);
		IOUtils.displayHtml(content, "", body);
		layout.addView(body);
		return layout;
	}
}
