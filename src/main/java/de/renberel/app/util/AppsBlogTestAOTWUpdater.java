/*
 * Requests the app-rec list with the currency and device facts and replaces the stored
 * recommendations of the current language, keeping the server's order. It then posts a view update
 * to the main thread. Still on the worker thread, it goes through the optional parts of the reply:
 * each notification is posted at once, while each dialog's image is downloaded here and the dialog
 * is then posted to the handler. The database decides which items are new or due, and the
 * preferences decide which channels may be used.
 */
package de.renberel.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.activities.AppActivity;
import de.renberel.app.activities.BlogEntryActivity;
import de.renberel.app.activities.TestReportActivity;
import de.renberel.app.controllers.AppsRecommendationsController;
import de.renberel.app.controllers.MainThreadTaskRunner;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.db.DbAdapter;
import de.renberel.app.vo.AppVO;
import de.renberel.app.vo.TrackingInfoVO;
import de.renberel.appcenter.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the top apps of the current language into the database and has the top-apps tab redraw
 * itself. The same reply brings the news the app tells about, each as the settings allow: the
 * newest blog entry and test report and the app of the week as notifications; the app of the week,
 * a recommended app, a partner's message and a newer version of this app as popups; and the jump
 * to My apps.
 */
public class AppsBlogTestAOTWUpdater extends AbsCommAsync {

	private static final String TAG = AppsBlogTestAOTWUpdater.class.getSimpleName();
	private static final String DOWNLOAD_SOURCE = "APP_NOTIFICATION:AppCenter:AppsBlogTestAOTWUpdater";

	private final RenbeRelApp mRenbeRelApp;
	private final Handler mUpdaterHandler;
	private final AppsRecommendationsController mController;

	/**
	 * @param background not read: both callers pass false
	 */
	public AppsBlogTestAOTWUpdater(RenbeRelApp app, Handler handler, ProgressViewController progressViewController,
			AtomicBoolean updating, AppsRecommendationsController controller, boolean background) {
		super(app, handler, progressViewController, updating);
		mRenbeRelApp = app;
		mUpdaterHandler = handler;
		mController = controller;
	}

	@Override
	protected String createQueryForURL(String language) {
		return "app-rec";
	}

	@Override
	protected ArrayList<NameValuePair> getPostParams(String language) {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		addSelectedCurrency(params);
		Communicator.addClientModelCompatibilityInfo(params, mRenbeRelApp.mDisplayMarketAppsInLists);
		return params;
	}

	@Override
	protected void handleResult(JSONObject json) throws Exception {
		final DbAdapter db = mRenbeRelApp.getDbAdapter();
		final Preferences prefs = mRenbeRelApp.mPreferences;
		final JSONArray apps = json.getJSONArray("apps");
		final ArrayList<AppVO> recommendations = new ArrayList<AppVO>();
		// Every entry is parsed before the delete, so a malformed apps array throws before the
		// stored list is touched, and run shows the warning instead.
		for (int i = 0; i < apps.length(); i++) {
			recommendations.add(new AppVO(apps.getJSONObject(i)));
		}
		db.deleteAppsRecommendations(mLanguage);
		for (int i = 0; i < recommendations.size(); i++) {
			// The loop index becomes the stored position, which keeps the server's order.
			db.addAppRecommendation(mLanguage, i, recommendations.get(i));
		}
		db.setAppsRecommendationsLastUpdate(mLanguage, System.currentTimeMillis(), json.getLong("timestamp"));
		// optBoolean gives false when gma is absent.
		if (json.optBoolean("gma")) {
			mController.activateGoToMyAppsWhenShownFirst();
		}
		// Views may only be changed on the main thread, so the redraw goes through the handler.
		mUpdaterHandler.post(new MainThreadTaskRunner(MainThreadTaskRunner.UPDATE_VIEW, mController));

		final long now = System.currentTimeMillis();
		final JSONObject blog = json.optJSONObject("nb");
		// A blog entry already in the database counts as seen, so each new entry is announced only
		// once; the test report check below works the same way.
		if (blog != null && prefs.mBlogEntryNotificationEnabled && !isStored(db.fetchBlogEntry(blog.getInt("id")))) {
			notify(AppsRecommendationsController.BLOG_ENTRY_NOTIFICATION_ID, R.drawable.status_new_blog_entry,
					R.string.notification_newBlogEntry, blog.getString("title"),
					new Intent(mRenbeRelApp, BlogEntryActivity.class).putExtra(BlogEntryActivity.INTENT_ID_KEY, blog.getInt("id")));
		}
		final JSONObject test = json.optJSONObject("nt");
		if (test != null && prefs.mTestReportNotificationEnabled && !isStored(db.fetchTestReport(test.getInt("id")))) {
			notify(AppsRecommendationsController.TEST_REPORT_NOTIFICATION_ID, R.drawable.status_new_test_report,
					R.string.notification_newTestReport, test.getString("title"),
					new Intent(mRenbeRelApp, TestReportActivity.class).putExtra(TestReportActivity.INTENT_ID_KEY, test.getInt("id")));
		}
		for (AppVO app : recommendations) {
			// Only an app of the week that is still running and whose promotion the database
			// reports as due. The notification and the popup each follow their own setting.
			if (app.appOfTheWeek && app.appOfTheWeekEndDate > now && db.isAppPromotionDue(app.appOfTheWeekPromoId, now)) {
				if (prefs.mAotwNotificationEnabled) {
					notify(AppsRecommendationsController.APP_OF_THE_WEEK_NOTIFICATION_ID, R.drawable.status_new_app_of_the_week,
							R.string.notification_newAppOfTheWeek, app.title,
							AppActivity.getStartIntent(mRenbeRelApp, app, mRenbeRelApp.getString(R.string.a_back), DOWNLOAD_SOURCE));
				}
				if (prefs.mAotwPopupEnabled) {
					// loadBitmap runs here on the worker thread, so the network read is finished
					// before the dialog is posted. A failed download gives a dialog without an
					// image.
					mUpdaterHandler.post(mController.new PromoDialog(app.appOfTheWeekPromoId, app.id, app.trackingInfo,
							loadBitmap(app.iconUrl), mRenbeRelApp.getString(R.string.aotwMessage1, app.title),
							app.appOfTheWeekTeaser != null ? app.appOfTheWeekTeaser : mRenbeRelApp.getString(R.string.aotwMessage2),
							R.string.appOfTheWeek, R.string.promoInstallButton, DOWNLOAD_SOURCE));
				}
			}
		}
		final JSONObject promo = json.optJSONObject("promo");
		// The promo id also serves as the promotion key, so the same due check as for the app of
		// the week applies.
		if (promo != null && db.isAppPromotionDue(promo.getInt("id"), now)) {
			final String appId = promo.getString("appId");
			if (prefs.mAppRecommendationNotificationEnabled) {
				notify(AppsRecommendationsController.APP_RECOMMENDATION_NOTIFICATION_ID, R.drawable.status_new_app_recommendation,
						R.string.notification_newAppRecommendation, promo.getString("m1"),
						AppActivity.getStartIntent(mRenbeRelApp, appId, mRenbeRelApp.getString(R.string.a_back), DOWNLOAD_SOURCE));
			}
			if (prefs.mAppRecommendationPopupEnabled) {
				// This dialog gets no tracking info. An absent img gives null and skips the
				// download, and an absent m2 becomes an empty string.
				mUpdaterHandler.post(mController.new PromoDialog(promo.getInt("id"), appId, null, loadBitmap(promo.optString("img", null)),
						promo.getString("m1"), promo.optString("m2"), R.string.promoTitleAppRecommendation,
						R.string.promoGoToAppButton, DOWNLOAD_SOURCE));
			}
		}
		final JSONObject partner = json.optJSONObject("partner");
		// ok and no are required and throw when missing; t1, t2, url, appId and later fall back to
		// empty strings.
		if (partner != null && db.getPartnerNotificationNextShowTime(partner.getInt("id")) <= now) {
			final TrackingInfoVO trackingInfo = new TrackingInfoVO();
			trackingInfo.load(partner, "");
			mUpdaterHandler.post(mController.new PartnerNotificationDialog(partner.getInt("id"), partner.optString("t1"),
					loadBitmap(partner.optString("img", null)), partner.optString("t2"), partner.optString("url"),
					partner.optString("appId"), trackingInfo, partner.getString("ok"), partner.optString("later"), partner.getString("no")));
		}
		final JSONObject update = json.optJSONObject("update");
		// Asks once per version: with this build at 40 and 42 already announced, a reply of 42
		// does nothing, while 43 is recorded as announced and shows the dialog.
		if (update != null && update.getInt("vc") > mRenbeRelApp.mVersionCode && update.getInt("vc") != prefs.mLastAppCenterUpdateVersion) {
			prefs.mLastAppCenterUpdateVersion = update.getInt("vc");
			prefs.mLastAppCenterUpdateCheck = now;
			// Saved so the announced version survives a restart of the app.
			prefs.save();
			// The change log cl is optional and passed as null when absent.
			mUpdaterHandler.post(mController.new UpdateRequestDialog(update.getString("vn"), update.has("cl") ? update.getString("cl") : null));
		}
	}

	private static boolean isStored(Cursor cursor) {
		// moveToFirst is false for an empty cursor. The cursor is closed here, so callers pass a
		// fresh one and must not reuse it.
		final boolean stored = cursor.moveToFirst();
		cursor.close();
		return stored;
	}

	private static Bitmap loadBitmap(String url) {
		// Returns null for a missing URL and for any read or decode failure, so callers get either
		// an image or null.
		if (url == null)
			return null;
		try {
			final InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to load " + url, e);
			return null;
		}
	}

	private void notify(int id, int icon, int tickerResId, String text, Intent intent) {
		final String ticker = mRenbeRelApp.getString(tickerResId);
		final Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
		// Tapping the notification removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Needed to start an activity from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// id is both the notification id and the PendingIntent request code, so each kind replaces
		// its previous notification, and FLAG_UPDATE_CURRENT puts the newest extras into the
		// intent.
		notification.setLatestEventInfo(mRenbeRelApp, ticker, text,
				PendingIntent.getActivity(mRenbeRelApp, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) mRenbeRelApp.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
