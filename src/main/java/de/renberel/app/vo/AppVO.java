/*
 * Holds one store app's listing data and turns it into Android list rows. An instance is filled
 * from a database cursor row by column position, or from a JSON object with short keys;
 * loadExtendedInfo adds the detail-screen fields on top of the basic ones. toView combines the
 * installed state from PackageManager, the availability status from getStatus and the text from
 * getPriceStr into one row. getAppsFromJSONObject parses a JSON list and refreshes or evicts the
 * matching entries in a details cache, and getPermissions parses permissionsStr once and then
 * reuses the result.
 */
package de.renberel.app.vo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.util.IOUtils;
import de.renberel.app.util.ImageLoaderQueue;
import de.renberel.app.util.LRUCache;
import de.renberel.app.views.LinearLayoutWithStatusBG;
import de.renberel.app.views.RatingView;
import de.renberel.appcenter.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sorting uses compareTo, which orders by title alone, so both titles must be non-null when
 * instances are compared.
 */
public class AppVO implements Serializable, Comparable<AppVO> {

	private static final long serialVersionUID = 1L;

	/**
	 * Screen compatibility levels, used only inside getStatus. A QVGA device is the only case
	 * where the level is not SCREEN_COMPATIBLE.
	 */
	private static final int SCREEN_NOT_COMPATIBLE = 0;
	private static final int SCREEN_MAYBE_COMPATIBLE = 1;
	private static final int SCREEN_COMPATIBLE = 2;

	/**
	 * Values for syncFlag, which comes from the JSON key "sf" and is -1 when that key is absent.
	 * They are 0, 1, 16 and 17, so 17 carries both the bit used by 1 and the bit used by 16.
	 */
	public static final int SYNC_FLAG_00_APP_ABSENT = 0;
	public static final int SYNC_FLAG_01_APP_ADDED = 1;
	public static final int SYNC_FLAG_10_APP_REMOVED = 2 << 3;
	public static final int SYNC_FLAG_11_APP_PRESENT = (1 << 4) + 1;

	/**
	 * Results of getInstalledStatus, and the first element of getInstalledStatusWithSystemAppFlag.
	 */
	public static final int NOT_INSTALLED = 0;
	public static final int INSTALLED = 1;
	public static final int INSTALLED_UPDATE_AVAILABLE = 2;

	private static final ViewGroup.LayoutParams
		FILL_PARENT_WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
		WRAP_CONTENT_1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
		WRAP_CONTENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * packageName is derived from id in both constructors. For a beta app it is id without its
	 * first seven characters.
	 */
	public String id, packageName, iconUrl, promoBadgeUrl, title, localizedUrl, ownerName, ownerId,
		priceCurrency, billingCurrency, permissionsStr, minSdkVersionString, maxSdkVersionString, recentChanges;

	public float avgRating;
	public int assetId, versionCode;
	/**
	 * The Market variants hold a list price; getPriceStr shows it struck through when it differs
	 * from the actual price. The BillingCurrency pair is used unless the user chose to see the
	 * original currency.
	 */
	public long size,
		priceMicros,
		priceMicrosMarket,
		priceMicrosBillingCurrency,
		priceMicrosMarketBillingCurrency;
	public boolean removedFromMarket, screenFlagsSet, supportsLargeScreens, supportsNormalScreens,
		supportsSmallScreens, supportsAnyDensity, purchased, appOfTheWeek, betaApp;
	/**
	 * -1 means not set. A maxSdkVersion of -1 means getStatus applies no upper SDK limit;
	 * appOfTheWeekPromoId is -1 for apps loaded from a cursor.
	 */
	public int appOfTheWeekPromoId, minSdkVersion = -1, maxSdkVersion = -1;
	public long appOfTheWeekEndDate;
	public String appOfTheWeekTeaser;
	public long downloadProgress;
	public int notificationId = -1;
	
	
	/**
	 * The cursor constructor does not read this field, so it stays 0 there; the JSON path sets -1
	 * when "sf" is absent.
	 */
	public int syncFlag;
	
	/**
	 * When iconData is non-null, the row builders put these bytes into the image cache instead of
	 * queueing a download of iconUrl.
	 */
	public byte[] iconData, promoBadgeData;
	public TrackingInfoVO trackingInfo = new TrackingInfoVO();
	
	/**
	 * Epoch milliseconds checked by isRefundable. It is 0 when the JSON key "ru" was absent, which
	 * makes isRefundable return false.
	 */
	public long refundableUntil;
	
	// extended info fields
	
	public Date extendedInfoDate;
	/**
	 * These fields and the ones below stay null or 0 until loadExtendedInfo runs.
	 */
	public String description, downloadCount, categoryName, contactEmail, contactPhone, contactWebsite;
	public String screenshot0_previewUrl, screenshot0_url, screenshot1_previewUrl, screenshot1_url;
	public ArrayList<AppVO> similarApps;
	public int numberOfComments;
	public String versionName;
	public Date versionDate, creationDate;
	/**
	 * Each entry is Object[]{Integer id, Date creationDate}. The list stays null when "tr" is
	 * missing or empty.
	 */
	public ArrayList<Object[]> testReports;
	
	// end extended info fields

	private volatile Permissions mPermissions;

	/**
	 * Reads columns 0 to 31 by position, so the query's column order must match these indices
	 * exactly. Screen flags are read only when column 24 holds 1. syncFlag and the app-of-the-week
	 * end date and teaser are not loaded here.
	 */
	public AppVO(Cursor cursor) {
		id = cursor.getString(0);
		iconUrl = cursor.getString(1);
		iconData = cursor.getBlob(2);
		promoBadgeUrl = cursor.getString(3);
		promoBadgeData = cursor.getBlob(4);
		title = cursor.getString(5);
		localizedUrl = cursor.getString(6);
		ownerName = cursor.getString(7);
		ownerId = cursor.getString(8);
		priceMicros = cursor.getLong(9);
		priceMicrosMarket = cursor.getLong(10);
		priceCurrency = cursor.getString(11);
		priceMicrosBillingCurrency = cursor.getLong(12);
		priceMicrosMarketBillingCurrency = cursor.getLong(13);
		billingCurrency = cursor.getString(14);
		avgRating = cursor.getFloat(15);
		assetId = cursor.getInt(16);
		versionCode = cursor.getInt(17);
		size = cursor.getLong(18);
		permissionsStr = cursor.getString(19);
		removedFromMarket = false;
		minSdkVersion = cursor.getInt(20);
		minSdkVersionString = cursor.getString(21);
		maxSdkVersion = cursor.getInt(22);
		maxSdkVersionString = cursor.getString(23);
		if (cursor.getInt(24) == 1) {
			screenFlagsSet = true;
			supportsLargeScreens = cursor.getInt(25) == 1;
			supportsNormalScreens = cursor.getInt(26) == 1;
			supportsSmallScreens = cursor.getInt(27) == 1;
			supportsAnyDensity = cursor.getInt(28) == 1;
		}
		purchased = cursor.getInt(29) == 1;
		appOfTheWeek = cursor.getInt(30) == 1;
		appOfTheWeekPromoId = -1;
		betaApp = cursor.getInt(31) == 1;
		// A beta id must be at least seven characters long, or substring throws.
		packageName = betaApp ? id.substring(7) : id;
		
		trackingInfo.load(cursor);
	}

	/**
	 * "id" is required; getString throws JSONException when it is missing, and loadBasicInfo does
	 * the same for its required keys.
	 */
	public AppVO(JSONObject app) throws JSONException {
		id = app.getString("id");
		loadBasicInfo(app);
	}

	/**
	 * Copies the fields that loadBasicInfo sets onto a cached instance, except id, syncFlag and
	 * the app-of-the-week end date and teaser. The extended fields are left alone, so cached
	 * detail data survives a list refresh. trackingInfo is assigned by reference, so afterwards
	 * both objects share one TrackingInfoVO.
	 */
	public void copyBasicInfoFrom(AppVO a) {
		iconUrl = a.iconUrl;
		promoBadgeUrl = a.promoBadgeUrl;
		title = a.title;
		localizedUrl = a.localizedUrl;
		ownerName = a.ownerName;
		ownerId = a.ownerId;
		priceMicros = a.priceMicros;
		priceMicrosMarket = a.priceMicrosMarket;
		priceCurrency = a.priceCurrency;
		priceMicrosBillingCurrency = a.priceMicrosBillingCurrency;
		priceMicrosMarketBillingCurrency = a.priceMicrosMarketBillingCurrency;
		billingCurrency = a.billingCurrency;
		avgRating = a.avgRating;
		assetId = a.assetId;
		versionCode = a.versionCode;
		size = a.size;
		permissionsStr = a.permissionsStr;
		removedFromMarket = a.removedFromMarket;
		minSdkVersion = a.minSdkVersion;
		minSdkVersionString = a.minSdkVersionString;
		maxSdkVersion = a.maxSdkVersion;
		maxSdkVersionString = a.maxSdkVersionString;
		screenFlagsSet = a.screenFlagsSet;
		supportsLargeScreens = a.supportsLargeScreens;
		supportsNormalScreens = a.supportsNormalScreens;
		supportsSmallScreens = a.supportsSmallScreens;
		supportsAnyDensity = a.supportsAnyDensity;
		purchased = a.purchased;
		appOfTheWeek = a.appOfTheWeek;
		appOfTheWeekPromoId = a.appOfTheWeekPromoId;
		betaApp = a.betaApp;
		packageName = a.packageName;
		trackingInfo = a.trackingInfo;
		recentChanges = a.recentChanges;
	}

	/**
	 * Required keys are read with getX and throw JSONException when absent. Optional keys are
	 * guarded by has(), and absent ones fall back to null, -1, false or the field's previous
	 * value.
	 */
	private void loadBasicInfo(JSONObject app) throws JSONException {
		iconUrl = app.getString("iu");
		promoBadgeUrl = app.has("pbu") ?
			app.getString("pbu") :
			null;
		title = app.getString("t");
		localizedUrl = app.getString("url");
		ownerName = app.getString("on");
		ownerId = app.getString("oid");
		priceMicros = app.getLong("pm");
		// When "pmm" is absent, priceMicrosMarket keeps its previous value, which is 0 on a new
		// object.
		if (app.has("pmm")) {
			priceMicrosMarket = app.getLong("pmm");
		}
		priceMicros = app.getLong("pm");
		priceCurrency = app.has("pc") ?
			app.getString("pc"):
			null;
		// The billing-currency block runs only when "bcu" is present; "pmbcu" is then required as
		// well.
		if (app.has("bcu")) {
			priceMicrosBillingCurrency = app.getLong("pmbcu");
			if (app.has("pmmbcu")) {
				priceMicrosMarketBillingCurrency = app.getLong("pmmbcu");
			}
			billingCurrency = app.getString("bcu");
		}
		avgRating = (float)app.getDouble("ar");
		// An assetId of -1 makes getStatus report the app as not available.
		assetId = app.has("aid") ? app.getInt("aid") : -1;
		versionCode = app.getInt("vc");
		size = app.getLong("s");
		permissionsStr = app.has("perm") ? app.getString("perm") : null;
		// The mere presence of "rem" marks the app as removed, whatever its value. The SDK and
		// screen keys are then skipped, so minSdkVersion stays -1 on a new object.
		removedFromMarket = app.has("rem");
		if (!removedFromMarket) {
			minSdkVersion = app.getInt("minv");
			minSdkVersionString = app.getString("minvs");
			if (app.has("maxv")) {
				maxSdkVersion = app.getInt("maxv");
				maxSdkVersionString = app.getString("maxvs");
			}
			// When "sls" is present, all four screen keys are required. Otherwise screenFlagsSet
			// stays false, and getStatus rates a QVGA device as maybe compatible.
			if (app.has("sls")) { // we assume the first screen flag will always be present
				screenFlagsSet = true;
				supportsLargeScreens = app.getBoolean("sls");
				supportsNormalScreens = app.getBoolean("sns");
				supportsSmallScreens = app.getBoolean("sss");
				supportsAnyDensity = app.getBoolean("sad");
			}
		}
		purchased = app.has("pur") ? app.getBoolean("pur") : false;
		// -1 marks a sync flag that the server did not send.
		syncFlag = app.has("sf") ? app.getInt("sf") : -1;
		// When "aotw2" is false, the promo id, end date and teaser are not touched.
		if (app.has("aotw2")) {
			appOfTheWeek = app.getBoolean("aotw2");
			if (appOfTheWeek) {
				appOfTheWeekPromoId = app.getInt("aotw2_pid");
				appOfTheWeekEndDate = app.getLong("aotw2_ed");
				appOfTheWeekTeaser = app.has("aotw2_teaser") ?
					app.getString("aotw2_teaser") : null;
			}
		} else {
			appOfTheWeek = false;
		}
		trackingInfo.load(app, "");
		// betaApp is true only when the key is present and its value is true.
		betaApp = app.has("bet") && app.getBoolean("bet");
		packageName = betaApp ? id.substring(7) : id;
	}

	/**
	 * Runs the full basic parse first, so the detail response must also carry every key that
	 * loadBasicInfo requires. extendedInfoDate records the moment the details were loaded.
	 */
	public void loadExtendedInfo(JSONObject app) throws JSONException {
		loadBasicInfo(app);
		extendedInfoDate = new Date();
		
		// Stripping carriage returns turns "\r\n" line breaks into "\n".
		description = app.getString("d").replace("\r", "");
		versionName = app.getString("vn");
		contactEmail = app.has("ce") ?
			app.getString("ce") : null;
		contactPhone = app.has("cp") ?
			app.getString("cp") : null;
		contactWebsite = app.has("cw") ?
			app.getString("cw") : null;
        // The preview key decides whether a screenshot exists; when it does, the full-size URL key
        // is required as well.
        if (app.has("ss0pu")){
		    screenshot0_previewUrl = app.getString("ss0pu");
		    screenshot0_url = app.getString("ss0u");
        }
        if (app.has("ss1pu")){
            screenshot1_previewUrl = app.getString("ss1pu");
            screenshot1_url = app.getString("ss1u");
        }

		if (app.has("tr")) {
			JSONArray jsonTestReports = app.getJSONArray("tr");
			int nTr = jsonTestReports.length();
			if (nTr > 0) {
				testReports = new ArrayList<Object[]>();
				for (int i = 0; i < nTr; i++) {
					JSONObject jsonTestReport = jsonTestReports.getJSONObject(i);
					int id = jsonTestReport.getInt("id");
					Date creationDate = new Date(jsonTestReport.getLong("cd"));
					Object[] testReport = new Object[] { id, creationDate };
					testReports.add(testReport);
				}
			}
		}

		// "cd" and "vd" are read as epoch milliseconds, which is what the Date(long) constructor
		// expects.
		creationDate = new Date(app.getLong("cd"));
		versionDate = new Date(app.getLong("vd"));
		categoryName = app.getString("cname");
		downloadCount = app.has("dc") ?
			app.getString("dc") : null;
		// Similar apps go through the JSON constructor, so they get basic info only and are not
		// checked against any cache.
		if (app.has("sa")) {
			JSONArray jsonSimilarApps = app.getJSONArray("sa");
			int nSa = jsonSimilarApps.length();
			if (nSa > 0) {
				similarApps = new ArrayList<AppVO>();
				for (int i = 0; i < nSa; i++) {
					JSONObject jsonSimilarApp = jsonSimilarApps.getJSONObject(i);
					AppVO similarApp = new AppVO(jsonSimilarApp);
					similarApps.add(similarApp);
				}
			}
		}
		numberOfComments = app.getInt("nc");
		// Reads the billing price and currency again. The market billing price keeps the value set
		// by loadBasicInfo.
		if (app.has("bcu")) {
			priceMicrosBillingCurrency = app.getLong("pmbcu");
			billingCurrency = app.getString("bcu");
		}
		// 0 when absent, so isRefundable returns false.
		refundableUntil = app.has("ru") ? app.getLong("ru") : 0;
		recentChanges = app.has("rc") ? app.getString("rc") : null;
	}

	/**
	 * Builds a horizontal row: icon, a title and owner column, then a price and rating column.
	 * When the status yields a warning, the row is wrapped in a vertical container with the
	 * warning text below it. Each returned view is tagged with this AppVO, so getTag on it gives
	 * back the instance.
	 */
	public View toView(
		Context context,
		RenbeRelApp app,
		LRUCache<byte[]> imageCache,
		HashMap<String, ImageView> imageViews,
		ImageLoaderQueue imageLoaderQueue,
		boolean darkSkin) {

		Resources r = context.getResources();

		// Converts dp to pixels. At density 1.5, for example, 48dp becomes 72 px and 4dp becomes 6
		// px; the casts truncate.
		float dpScale = r.getDisplayMetrics().density;
		int padding4dp = (int)(4 * dpScale),
			padding8dp = (int)(8 * dpScale),
			padding12dp = (int)(12 * dpScale),
			dimen48dp = (int)(48 * dpScale);

		ImageView iconView = new ImageView(context);
		iconView.setLayoutParams(new ViewGroup.LayoutParams(dimen48dp, dimen48dp));
		iconView.setImageDrawable(r.getDrawable(android.R.drawable.sym_def_app_icon));
		// Bundled icon bytes are cached and shown at once. Without them, the icon comes from the
		// cache or is queued for loading, and the default icon stays until then.
		if (iconData != null) {
			IOUtils.storeImageInCacheAndDisplay(iconUrl, iconData, imageCache, iconView, null);
		} else {
			IOUtils.displayImageOrAddToQueue(iconUrl, iconView, imageCache, imageLoaderQueue, imageViews);
		}

		int main_text_color = (darkSkin) ? app.getResources().getColor(R.color.head_text_dark) : app.getResources().getColor(R.color.head_text_default);
		int darker_grey_text_color = (darkSkin) ? app.getResources().getColor(R.color.main_text_dark) : app.getResources().getColor(R.color.darker_grey_default);
		
		TextView appTitleView = new TextView(context);
		appTitleView.setLayoutParams(WRAP_CONTENT);
		appTitleView.setTextColor(main_text_color);
		appTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		appTitleView.setTypeface(appTitleView.getTypeface(), Typeface.BOLD);
		appTitleView.setText(title);

		TextView appOwnerNameView = new TextView(context);
		appOwnerNameView.setLayoutParams(WRAP_CONTENT);
		appOwnerNameView.setTextColor(darker_grey_text_color);
		appOwnerNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		appOwnerNameView.setText(ownerName);

		LinearLayout textsView = new LinearLayout(context);
		textsView.setLayoutParams(WRAP_CONTENT_1);
		textsView.setOrientation(LinearLayout.VERTICAL);
		textsView.setPadding(padding8dp, 0, 0, 0);
		textsView.addView(appTitleView);
		textsView.addView(appOwnerNameView);

		TextView priceView = new TextView(context);
		priceView.setLayoutParams(WRAP_CONTENT);
		priceView.setTextColor(main_text_color);
		priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		priceView.setGravity(Gravity.RIGHT);

		String notCompatibleWarning = null;

		int installedStatus = getInstalledStatus(app);

		AppStatus appStatus = getStatus(app);

		// && binds tighter than ||, so the row shows "installed" when the app is installed and
		// current, or when an update exists but the status is not AVAILABLE. An update that is
		// AVAILABLE falls through to the else branch.
		if (installedStatus == AppVO.INSTALLED ||
			installedStatus == AppVO.INSTALLED_UPDATE_AVAILABLE && appStatus != AppStatus.AVAILABLE) {
			priceView.setText(r.getString(R.string.app_status_installed));
		} else {

			// Only these five statuses produce a warning; every other status leaves
			// notCompatibleWarning null.
			switch (appStatus) {
			case NOT_COMPATIBLE_MIN_SDK_NO_MATCH:
				notCompatibleWarning = r.getString(R.string.app_warning_notCompatible_minSdkNoMatch, minSdkVersionString, Build.VERSION.RELEASE);
				break;
			case NOT_COMPATIBLE_MAX_SDK_NO_MATCH:
				notCompatibleWarning = r.getString(R.string.app_warning_notCompatible_maxSdkNoMatch, maxSdkVersionString, Build.VERSION.RELEASE);
				break;
			case NOT_AVAILABLE:
				notCompatibleWarning = r.getString(R.string.app_warning_notAvailable);
				break;
			case REMOVED_FROM_MARKET:
				notCompatibleWarning = r.getString(R.string.app_warning_removedFromMarket);
				break;
			case PAID_APP_NOT_PURCHASED:
				notCompatibleWarning = r.getString(R.string.app_warning_paidAppNotPurchased);
				break;
			}

			// An update that the user has not ignored shows red "update" text. An update with a
			// warning shows smaller "update n/a" text. In every other case the price string is
			// shown.
			if (installedStatus == AppVO.INSTALLED_UPDATE_AVAILABLE && !app.mPreferences.isAppUpdateIgnored(id)) {
				if (notCompatibleWarning == null) {
					priceView.setTextColor(0xffCC0033);
					priceView.setText(r.getString(R.string.app_status_update));
				} else {
					priceView.setText(r.getString(R.string.app_button_updateNA));
					priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				}
			} else {
				// Uses the user's currency preference and no bold styling.
				priceView.setText(getPriceStr(r, app.mPreferences.showOriginalCurrency(), false));
			}
		}

		RatingView ratingView = new RatingView(context);
		ratingView.setLayoutParams(WRAP_CONTENT);
		// The rating is drawn as a whole number from getRatingInt.
		ratingView.setRating(getRatingInt());

		LinearLayout priceNRatingView = new LinearLayout(context);
		priceNRatingView.setLayoutParams(WRAP_CONTENT);
		priceNRatingView.setOrientation(LinearLayout.VERTICAL);
		priceNRatingView.setGravity(Gravity.RIGHT);
		priceNRatingView.addView(priceView);
		priceNRatingView.addView(ratingView);

		LinearLayout appView;
		// A compatible row gets the status background itself. An incompatible row gets a plain
		// layout, and the status background goes on the outer wrapper instead.
		if (notCompatibleWarning == null) {
			appView = new LinearLayoutWithStatusBG(context);
		} else {
			appView = new LinearLayout(context);
		}
		appView.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
		appView.setOrientation(LinearLayout.HORIZONTAL);
		appView.setGravity(Gravity.CENTER_VERTICAL);
		appView.setTag(this);
		appView.setPadding(padding8dp, padding4dp, padding12dp, padding4dp);
		appView.addView(iconView);
		appView.addView(textsView);
		appView.addView(priceNRatingView);

		// Greys out the title, owner and price to mark the row as incompatible.
		if (notCompatibleWarning != null) {
			appTitleView.setTextColor((darkSkin) ? app.getResources().getColor(R.color.darker_grey_dark) : app.getResources().getColor(R.color.darker_grey_default));
			appOwnerNameView.setTextColor(0xff888888);
			priceView.setTextColor((darkSkin) ? app.getResources().getColor(R.color.darker_grey_dark) : app.getResources().getColor(R.color.darker_grey_default));

			TextView notCompatibleView = new TextView(context);
			notCompatibleView.setLayoutParams(WRAP_CONTENT);
			notCompatibleView.setGravity(Gravity.CENTER_HORIZONTAL);
			notCompatibleView.setTextColor((darkSkin) ? app.getResources().getColor(R.color.head_text_dark) : app.getResources().getColor(R.color.head_text_default));
			notCompatibleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			notCompatibleView.setText(notCompatibleWarning);

			LinearLayout incompatibleAppView = new LinearLayoutWithStatusBG(context);
			incompatibleAppView.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
			incompatibleAppView.setGravity(Gravity.CENTER_HORIZONTAL);
			incompatibleAppView.setOrientation(LinearLayout.VERTICAL);
			incompatibleAppView.setTag(this);
			incompatibleAppView.setBackgroundColor((darkSkin) ? app.getResources().getColor(R.color.darker_grey_default) : app.getResources().getColor(R.color.menu_bottom_inactive));
			incompatibleAppView.setPadding(0, 0, 0, padding4dp);
			incompatibleAppView.addView(appView);
			incompatibleAppView.addView(notCompatibleView);

			return incompatibleAppView;
		} else {
			return appView;
		}
	}

	/**
	 * Builds a row with an icon, the title, an indeterminate progress bar and a progress text. The
	 * bar and text are stored in the caller's maps under id, so download progress updates can find
	 * them; another call for the same id replaces those entries.
	 */
	public View toDownloadStatusView(
		Context context,
		LRUCache<byte[]> imageCache,
		HashMap<String, ImageView> imageViews,
		ImageLoaderQueue imageLoaderQueue,
			HashMap<String, ProgressBar> progressBars,
			HashMap<String, TextView> progressTexts) {

		Resources r = context.getResources();

		float dpScale = r.getDisplayMetrics().density;
		int padding4dp = (int)(4 * dpScale),
			padding8dp = (int)(8 * dpScale),
			padding12dp = (int)(12 * dpScale),
			dimen48dp = (int)(48 * dpScale);

		ImageView iconView = new ImageView(context);
		iconView.setLayoutParams(new ViewGroup.LayoutParams(dimen48dp, dimen48dp));
		iconView.setImageDrawable(r.getDrawable(android.R.drawable.sym_def_app_icon));
		if (iconData != null) {
			IOUtils.storeImageInCacheAndDisplay(iconUrl, iconData, imageCache, iconView, null);
		} else {
			IOUtils.displayImageOrAddToQueue(iconUrl, iconView, imageCache, imageLoaderQueue, imageViews);
		}

		TextView appTitleView = new TextView(context);
		appTitleView.setLayoutParams(WRAP_CONTENT);
		// Text colors here are fixed black and do not follow the skin that toView supports.
		appTitleView.setTextColor(0xff000000);
		appTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		appTitleView.setTypeface(appTitleView.getTypeface(), Typeface.BOLD);
		appTitleView.setText(title);

		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
		progressBar.setIndeterminate(true);
		progressBars.put(id, progressBar);

		TextView progressTextView = new TextView(context);
		progressTextView.setLayoutParams(WRAP_CONTENT);
		progressTextView.setTextColor(0xff000000);
		progressTexts.put(id, progressTextView);

		LinearLayout textsView = new LinearLayout(context);
		textsView.setLayoutParams(WRAP_CONTENT_1);
		textsView.setOrientation(LinearLayout.VERTICAL);
		textsView.setPadding(padding8dp, 0, 0, 0);
		textsView.addView(appTitleView);
		textsView.addView(progressBar);
		textsView.addView(progressTextView);

		LinearLayout appView = new LinearLayoutWithStatusBG(context);
		appView.setLayoutParams(FILL_PARENT_WRAP_CONTENT);
		appView.setOrientation(LinearLayout.HORIZONTAL);
		appView.setGravity(Gravity.CENTER_VERTICAL);
		appView.setTag(this);
		appView.setPadding(padding8dp, padding4dp, padding12dp, padding4dp);
		appView.addView(iconView);
		appView.addView(textsView);
		return appView;
	}

	/**
	 * A price of 0 gives the beta or free label, and a purchased app gives the purchased label.
	 * Both checks use priceMicros even when billing-currency values will be shown. Otherwise the
	 * method picks the original-currency or billing-currency pair, and falls back to the original
	 * currency when billingCurrency is null.
	 */
	public Spanned getPriceStr(Resources r, boolean showOriginalCurrency, boolean newBoldIfDifferent) {
		Spanned priceStr;
		if (priceMicros == 0) {
			priceStr = betaApp ?
				new SpannedString(r.getString(R.string.app_price_beta)) :
				new SpannedString(r.getString(R.string.app_price_free));
		} else {
			if (purchased) {
				priceStr = new SpannedString(r.getString(R.string.app_status_purchased));
			} else {
				SpannableStringBuilder builder = new SpannableStringBuilder();
				long myPriceMicrosMarket,myPriceMicros;
				String myPriceCurrency;
				if (showOriginalCurrency) {
					myPriceMicrosMarket = priceMicrosMarket;
					myPriceMicros = priceMicros;
					myPriceCurrency = priceCurrency;
				} else {
					myPriceMicrosMarket = priceMicrosMarketBillingCurrency;
					myPriceMicros = priceMicrosBillingCurrency;
					myPriceCurrency = billingCurrency;
					if (myPriceCurrency == null) {
						Log.w("AppVO", "billingCurrency is null for app " + id);
						myPriceMicrosMarket = priceMicrosMarket;
						myPriceMicros = priceMicros;
						myPriceCurrency = priceCurrency;
					}
				}
				// A list price is shown struck through and smaller only when both amounts are
				// positive and differ. For example, a list price of 2990000 and a price of 1990000
				// print the first struck through, a space, then the second.
				if (myPriceMicros > 0 && myPriceMicrosMarket > 0 && myPriceMicros != myPriceMicrosMarket) {
					builder.append(IOUtils.printAmountInCurrency(myPriceMicrosMarket, myPriceCurrency));
					builder.setSpan(new StrikethroughSpan(), 0, builder.length(), 0);
					// AbsoluteSizeSpan takes pixels, so 11 is scaled by density; at density 2 that
					// gives 22 px.
					builder.setSpan(new AbsoluteSizeSpan((int) (11 * r.getDisplayMetrics().density)), 0, builder.length(), 0);
					builder.append(' ');
				}
				int priceSb = builder.length();
				builder.append(IOUtils.printAmountInCurrency(myPriceMicros, myPriceCurrency));
				// Bold covers only the current price. It needs the flag and a non-zero list price,
				// and applies even when the two amounts are equal.
				if (newBoldIfDifferent && myPriceMicrosMarket != 0) {
					builder.setSpan(new StyleSpan(Typeface.BOLD), priceSb, builder.length(), 0);
				}
				priceStr = builder;
			}
		}
		return priceStr;
	}

	/**
	 * Rounds half up for non-negative ratings: 3.5 becomes 4 and 3.49 becomes 3.
	 */
	public int getRatingInt() {
		return (int)(avgRating + 0.5f);
	}

	/**
	 * Returns null when the key is missing and an empty list when the array is empty. A cached
	 * entry with the same versionCode and assetId gets fresh basic info and keeps its details. Any
	 * other cached entry is evicted so that its details reload.
	 */
	public static ArrayList<AppVO> getAppsFromJSONObject(JSONObject json, LRUCache<AppVO> appDetailsCache, String jsonArrayName)
			throws JSONException {
		ArrayList<AppVO> loadedApps;
		if (!json.has(jsonArrayName)) {
			loadedApps = null;
		} else {
			JSONArray jsonApps = json.getJSONArray(jsonArrayName);
			int appsCount = jsonApps.length();
			loadedApps = new ArrayList<AppVO>();
			for (int i = 0; i < appsCount; i++) {
				JSONObject jsonApp = jsonApps.getJSONObject(i);
				AppVO app = new AppVO(jsonApp);
				loadedApps.add(app);

				AppVO cachedApp = appDetailsCache.get(app.id);
				if (cachedApp != null) {
					if (cachedApp.versionCode == app.versionCode && cachedApp.assetId == app.assetId) {
						cachedApp.copyBasicInfoFrom(app);
					} else {
						appDetailsCache.remove(app.id);
					}
				}
			}
		}
		return loadedApps;
	}

	/**
	 * Compares the store versionCode with the installed one. For example, 12 against 10 gives
	 * INSTALLED_UPDATE_AVAILABLE, while equal or newer installed code gives INSTALLED.
	 */
	public int getInstalledStatus(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		int installedStatus;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			installedStatus = versionCode > packageInfo.versionCode ? AppVO.INSTALLED_UPDATE_AVAILABLE : AppVO.INSTALLED;
		} catch (NameNotFoundException nnfe) {
			installedStatus = AppVO.NOT_INSTALLED;
		}
		return installedStatus;
	}
	
	/**
	 * Returns {installedStatus, 1 when the system flag is set, else 0}. FLAG_SYSTEM is bit 0, so
	 * comparing the masked value with 1 tests exactly that bit.
	 */
	public int[] getInstalledStatusWithSystemAppFlag(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		int installedStatus;
		boolean isSystemApp;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
			installedStatus = versionCode > packageInfo.versionCode ? AppVO.INSTALLED_UPDATE_AVAILABLE : AppVO.INSTALLED;
		} catch (NameNotFoundException nnfe) {
			return new int[] {AppVO.NOT_INSTALLED, 0};
		}
		return new int[] {installedStatus, isSystemApp ? 1 : 0};
	}

	public boolean isInstalled(Context context) {
		return isInstalled(context, packageName);
	}

	/**
	 * An unknown package throws NameNotFoundException, which maps to false.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			return packageInfo != null;
		} catch (NameNotFoundException nnfe) {
			return false;
		}
	}
	
	/**
	 * True only for an installed package whose system flag is set.
	 */
	public boolean isInstalledAsSystemApp(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			if (packageInfo != null && (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				return true;
			} else {
				return false;
			}
		} catch (NameNotFoundException nnfe) {
			return false;
		}
	}

	/**
	 * Compares the raw id rather than packageName with this application's own package name.
	 */
	public boolean isMyself(Context context) {
		return id.equals(context.getPackageName());
	}

	// 0 = not compatible, 1 = maybe compatible, 2 = compatible
	public AppStatus getStatus(RenbeRelApp app) {
		// The first matching rule wins: removed from market, then device SDK below minSdkVersion,
		// then above maxSdkVersion unless that is -1. Screen compatibility follows, then
		// availability. For example, a device SDK of 7 with minSdkVersion 8 gives
		// NOT_COMPATIBLE_MIN_SDK_NO_MATCH.
		AppStatus appStatus;
		if (removedFromMarket) {
			appStatus = AppStatus.REMOVED_FROM_MARKET;
		} else if (app.mDeviceSdk < minSdkVersion) {
			appStatus = AppStatus.NOT_COMPATIBLE_MIN_SDK_NO_MATCH;
		} else if (maxSdkVersion != -1 && app.mDeviceSdk > maxSdkVersion) {
			appStatus = AppStatus.NOT_COMPATIBLE_MAX_SDK_NO_MATCH;
		} else {
			int screenCompatibility;
			// Devices that are not QVGA always count as screen compatible; only QVGA devices look
			// at the screen flags.
			if (!app.mQvga) {
				screenCompatibility = SCREEN_COMPATIBLE;
			} else {
				if (screenFlagsSet) {
					if (supportsSmallScreens) {
						screenCompatibility = SCREEN_COMPATIBLE;
					} else {
						screenCompatibility = SCREEN_NOT_COMPATIBLE;
					}
				} else {
					screenCompatibility = SCREEN_MAYBE_COMPATIBLE;
				}
			}
			// Without an asset, the market app decides between routing the user there and
			// reporting the app as unavailable. If the market app is not installed, the status is
			// always NOT_AVAILABLE.
			if (assetId == -1) {
				if (!app.mMarketInstalled) {
					appStatus = AppStatus.NOT_AVAILABLE;
				} else {
					switch (screenCompatibility) {
					case SCREEN_COMPATIBLE:
						appStatus = AppStatus.NOT_AVAILABLE_GOTO_MARKET;
						break;
					case SCREEN_MAYBE_COMPATIBLE:
						appStatus = AppStatus.NOT_AVAILABLE_TRY_MARKET;
						break;
					default:
						appStatus = AppStatus.NOT_AVAILABLE;
					}
				}
			} else if (purchased) {
				appStatus = AppStatus.PURCHASED;
			} else if (screenCompatibility == SCREEN_NOT_COMPATIBLE) {
				appStatus = AppStatus.AVAILABLE_SMALL_SCREEN_NOT_SUPPORTED;
			} else if (priceMicros > 0 && isInstalled(app)) {
				appStatus = AppStatus.PAID_APP_NOT_PURCHASED;
			} else {
				appStatus = AppStatus.AVAILABLE;
			}
		}
		return appStatus;
	}

	/**
	 * toView turns five of these values into warnings. The others affect the row only through the
	 * installed-status check.
	 */
	public static enum AppStatus {
		AVAILABLE,
		AVAILABLE_SMALL_SCREEN_NOT_SUPPORTED, NOT_COMPATIBLE_MIN_SDK_NO_MATCH, NOT_COMPATIBLE_MAX_SDK_NO_MATCH,
		NOT_AVAILABLE,
		NOT_AVAILABLE_GOTO_MARKET, NOT_AVAILABLE_TRY_MARKET, REMOVED_FROM_MARKET, PURCHASED, PAID_APP_NOT_PURCHASED
	}

	/**
	 * Double-checked lazy creation, which depends on mPermissions being volatile. The Context from
	 * the first call builds the object; later calls return it and ignore their own context.
	 */
	public Permissions getPermissions(Context context) {
		if (mPermissions == null) {
			synchronized (this) {
				if (mPermissions == null) {
					mPermissions = new Permissions(permissionsStr, context);
				}
			}
		}
		return mPermissions;
	}

	/**
	 * Refundable only while the current time is before refundableUntil.
	 */
	public boolean isRefundable() {
		return System.currentTimeMillis() < refundableUntil;
	}

	public int compareTo(final AppVO another) {
		return this.title.compareTo(another.title);
	}
	
}
