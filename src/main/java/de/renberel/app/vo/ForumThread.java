/*
 * Turns forum thread records from JSON into objects and renders each one as a clickable list row.
 * getThreadsFromJSONObject reads the "threads" array and builds one ForumThread per element, in
 * array order. toView then builds a horizontal row holding a status icon and a vertical column of
 * title, optional category and info line. The row is tagged with the thread, so one click listener
 * can serve every row. The closed, answered, updated and subscribed flags are not final, and
 * toView reads them when it is called to choose the icon, bold text and colors.
 */
package de.renberel.app.vo;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renberel.app.views.LinearLayoutWithStatusBG;
import de.renberel.appcenter.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumThread implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * One shared LayoutParams instance is handed to every view that toView creates, so changing
     * its fields would resize all of those views at once.
     */
    protected static final ViewGroup.LayoutParams WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    protected static final ViewGroup.LayoutParams FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public final int id;
    public volatile boolean closed;
    public volatile boolean answered;
    public volatile boolean updated; // new posts since last visit indicator
    public final boolean mine;
    public volatile boolean subscribed;
    public final int firstUnreadPost_id;
    public final int firstUnreadPost_indexInThread;
    public final String title;
    public String categoryName;
    public final int categoryId;
    public final String createdBy_publicName;
    public final int numPosts;
    public final int numVisits;
    public final int lastPost_id;
    public final int lastPost_indexInThread;
    public final String lastPost_createdBy_publicName;
    public final Date lastPost_creationDate;
    public final String localizedUrl;

    /**
     * Keys read with getX throw JSONException when they are absent. "xm", "xs", "fup_id", "cat"
     * and "cid" are optional and default to false, false, 0, null and -1.
     */
    public ForumThread(final JSONObject jsonThread) throws JSONException {
        id = jsonThread.getInt("id");
        closed = jsonThread.getBoolean("xc");
        answered = jsonThread.getBoolean("xa");
        updated = jsonThread.getBoolean("xu");
        mine = jsonThread.has("xm") ? jsonThread.getBoolean("xm") : false;
        subscribed = jsonThread.has("xs") ? jsonThread.getBoolean("xs") : false;
        // "fup_iit" is read only when "fup_id" is present, and it is then required; both unread
        // fields stay 0 when "fup_id" is absent.
        if (jsonThread.has("fup_id")) {
            firstUnreadPost_id = jsonThread.getInt("fup_id");
            firstUnreadPost_indexInThread = jsonThread.getInt("fup_iit");
        } else {
            firstUnreadPost_id = 0;
            firstUnreadPost_indexInThread = 0;
        }
        title = jsonThread.getString("tit");
        categoryName = jsonThread.has("cat") ? jsonThread.getString("cat") : null;
        categoryId = jsonThread.has("cid") ? jsonThread.getInt("cid") : -1;
        createdBy_publicName = jsonThread.getString("cb_pn");
        numPosts = jsonThread.getInt("np");
        numVisits = jsonThread.getInt("nv");
        lastPost_id = jsonThread.getInt("lp_id");
        lastPost_indexInThread = jsonThread.getInt("lp_iit");
        lastPost_createdBy_publicName = jsonThread.getString("lp_cb_pn");
        // "lp_cd" is passed to Date(long), so it must hold milliseconds since the epoch.
        lastPost_creationDate = new Date(jsonThread.getLong("lp_cd"));
        localizedUrl = jsonThread.getString("lurl");
        Log.i("ForumThread", "ForumThread; localizedUrl = " + localizedUrl);
    }

    /**
     * The color arguments are resolved color values, not resource ids. df formats only the
     * last-post date.
     */
    public View toView(final Context context, final View.OnClickListener onClickListener, final boolean displayCategory,
            final int forum_categoryNames_in_lists, final int grey, final int dark_grey, final int main_text, final int title_text,
            final DateFormat df) {
        // Paddings are given in dp and converted by density, then truncated by the int cast: at
        // density 1.5 they become 9 and 12 pixels, and at 2.0 they become 12 and 16.
        final float scale = context.getResources().getDisplayMetrics().density;
        final int padding6px = (int) (6 * scale);
        final int padding8px = (int) (8 * scale);
        LinearLayout rowView = new LinearLayoutWithStatusBG(context);
        rowView.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        // The click listener can call getTag() on the row to get back this thread.
        rowView.setTag(this);
        rowView.setPadding(padding6px, padding6px, padding8px, padding6px);
        rowView.setOnClickListener(onClickListener);
        ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(WRAP_CONTENT);
        iconView.setPadding(0, 0, padding6px, 0);
        // updated picks the unread or read icon, and closed picks the closed variant of it:
        // updated and closed gives icon_forum_unread_closed.
        iconView.setImageResource(
                updated
                        ? (closed ? R.drawable.icon_forum_unread_closed : R.drawable.icon_forum_unread)
                        : (closed ? R.drawable.icon_forum_read_closed : R.drawable.icon_forum_read));
        // When answered, the answered image is stacked on top of the status icon in a FrameLayout,
        // which draws later children over earlier ones. Only the status icon keeps the right
        // padding.
        if (answered) {
            FrameLayout iconFrame = new FrameLayout(context);
            iconFrame.setLayoutParams(WRAP_CONTENT);
            iconFrame.addView(iconView);
            iconView = new ImageView(context);
            iconView.setLayoutParams(WRAP_CONTENT);
            iconView.setImageResource(R.drawable.icon_forum_answered);
            iconFrame.addView(iconView);
            rowView.addView(iconFrame);
        }
        else {
            rowView.addView(iconView);
        }
        LinearLayout textsView = new LinearLayout(context);
        textsView.setLayoutParams(WRAP_CONTENT);
        textsView.setOrientation(LinearLayout.VERTICAL);
        final TextView titleView = new TextView(context);
        titleView.setLayoutParams(WRAP_CONTENT);
        titleView.setTextColor(forum_categoryNames_in_lists);
        // The title is HTML-escaped before it is wrapped in bold tags, so characters such as < or
        // & in it are shown literally instead of being parsed as markup.
        titleView.setText(updated ? Html.fromHtml("<b>" + TextUtils.htmlEncode(title) + "</b>") : title);
        textsView.addView(titleView);
        // The category line is shown only when the caller asks for it and the JSON supplied "cat".
        if (displayCategory && categoryName != null) {
            final TextView categoryView = new TextView(context);
            categoryView.setLayoutParams(WRAP_CONTENT);
            categoryView.setTextColor(updated ? dark_grey : grey);
            categoryView.setTextSize(11);
            categoryView.setText(context.getResources().getString(R.string.forum_thread_cat, categoryName));
            textsView.addView(categoryView);
        }
        final TextView infoView = new TextView(context);
        infoView.setLayoutParams(WRAP_CONTENT);
        infoView.setTextColor(updated ? title_text : main_text);
        infoView.setTextSize(13);
        // The order of these arguments must match the placeholders in the forum_thread_info string
        // resource.
        infoView.setText(context.getResources().getString(R.string.forum_thread_info, createdBy_publicName, numPosts, numVisits,
                lastPost_createdBy_publicName, df.format(lastPost_creationDate)));
        textsView.addView(infoView);
        rowView.addView(textsView);
        return rowView;
    }

    /**
     * Returns an empty list for an empty array. If any element is malformed, the JSONException
     * propagates and no threads are returned.
     */
    public static ArrayList<ForumThread> getThreadsFromJSONObject(final JSONObject jsonObj_threads) throws JSONException {
        final JSONArray jsonArray_threads = jsonObj_threads.getJSONArray("threads");
        final int numThreads = jsonArray_threads.length();
        final ArrayList<ForumThread> threads = new ArrayList<ForumThread>();
        JSONObject jsonObject_thread;
        for (int i = 0; i < numThreads; i++) {
            jsonObject_thread = jsonArray_threads.getJSONObject(i);
            threads.add(new ForumThread(jsonObject_thread));
        }
        return threads;
    }

}
