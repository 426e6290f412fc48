/*
 * Caches the app's server content in one SQLite database that OpenHelper creates on first open,
 * and every method reaches it through db(). Lists are stored per language. Each list also has a
 * row in last_update, keyed by a kind string, holding the local and server time of its last
 * refresh. Writes either replace a row by its primary key or go through upsert, which updates
 * first and inserts only when nothing matched, so columns a caller omits keep their stored values.
 * The article detail writers first call the list-level writer for the same id and then update the
 * extra columns. deleteOldArticles trims articles to a per-language limit and removes the comments
 * left without an article.
 */
package de.renberel.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.vo.AppVO;

import java.util.ArrayList;

/**
 * The app's local store: categories, top apps, blog entries and test reports with their comments
 * (per language), popup states, the my-apps sync point, licences and install tracking. One
 * instance is shared by all threads; SQLite serializes the writes.
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "appcenter.db";
	/**
	 * Schema version handed to SQLiteOpenHelper: a new file is built by onCreate, while raising
	 * this number sends existing files through onUpgrade instead.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * last_update holds one row per kind and language; its (kind, lang) primary key is what lets
	 * setLastUpdate replace the previous pair.
	 */
	private static final String T_LAST_UPDATE = "last_update";
	private static final String T_TYPES = "app_types";
	private static final String T_CATEGORIES = "app_categories";
	private static final String T_RECOMMENDATIONS = "app_recommendations";
	private static final String T_PARTNER_NOTIFICATIONS = "partner_notifications";
	private static final String T_PROMOTIONS = "app_promotions";
	private static final String T_SYNC_POINT = "sync_point";
	private static final String T_BLOG = "blog_entries";
	private static final String T_BLOG_COMMENTS = "blog_comments";
	private static final String T_TESTS = "test_reports";
	private static final String T_TEST_COMMENTS = "test_comments";
	private static final String T_LICENSES = "licensed_apps";
	private static final String T_TRACKED = "tracked_apps";

	/**
	 * Values of the kind column in last_update, one for each list that is refreshed as a whole.
	 */
	private static final String KIND_CATEGORIES = "categories";
	private static final String KIND_RECOMMENDATIONS = "recommendations";
	private static final String KIND_BLOG = "blog";
	private static final String KIND_TESTS = "tests";

	/** How long a deferred promotion waits before it shows again. */
	public static final long PROMOTION_DEFER_PERIOD = 24 * 60 * 60 * 1000L;

	/** How long a licence that the server confirmed is trusted without asking again. */
	public static final long LICENSE_VALIDITY = 24 * 60 * 60 * 1000L;

	/** The columns that AppVO(Cursor) reads, in its order, followed by TrackingInfoVO's. */
	private static final String[] RECOMMENDATION_COLUMNS = {"id", "iconUrl", "icon", "badgeUrl", "badge",
		"title", "url", "ownerName", "ownerId", "priceMicros", "priceMicrosMarket", "priceCurrency",
		"priceMicrosBc", "priceMicrosMarketBc", "billingCurrency", "avgRating", "assetId", "versionCode",
		"size", "permissions", "minSdk", "minSdkName", "maxSdk", "maxSdkName", "screenFlagsSet",
		"supportsLarge", "supportsNormal", "supportsSmall", "anyDensity", "purchased", "appOfTheWeek",
		"beta", "trackingUrl", "trackingExternal", "toGooglePlay"};

	/**
	 * Shared blog and test report columns that fetchArticle returns after title; readers address
	 * them by position, so inserting or reordering an entry shifts every index after it, including
	 * the test report extras.
	 */
	private static final String[] ARTICLE_COLUMNS = {"url", "teaser", "content", "numVisits",
		"cb_publicName", "tb_publicName", "creationDate", "next_id", "previous_id", "localTime", "serverTime"};

	/**
	 * Owns the database connection; db() asks it for the database on every call.
	 */
	private final OpenHelper mHelper;
	/**
	 * Used only to read the storage settings that cap how many articles deleteOldBlogEntries and
	 * deleteOldTestReports keep.
	 */
	private final RenbeRelApp mApp;

	public DbAdapter(RenbeRelApp app) {
		mApp = app;
		mHelper = new OpenHelper(app);
	}

	/**
	 * SQLiteOpenHelper opens the database on the first call, running onCreate if the file is new,
	 * and returns the same open instance afterwards, so calling this once per statement costs
	 * little.
	 */
	private SQLiteDatabase db() {
		return mHelper.getWritableDatabase();
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + T_LAST_UPDATE + " (kind TEXT, lang TEXT, local INTEGER, server INTEGER, PRIMARY KEY (kind, lang))");
			db.execSQL("CREATE TABLE " + T_TYPES + " (type INTEGER, lang TEXT, name TEXT, allName TEXT, allCount INTEGER, PRIMARY KEY (type, lang))");
			db.execSQL("CREATE TABLE " + T_CATEGORIES + " (type INTEGER, id TEXT, lang TEXT, name TEXT, count INTEGER, npa INTEGER, nfa INTEGER, client TEXT, PRIMARY KEY (type, id, lang))");
			// The recommendations table is lang and position plus every name in
			// RECOMMENDATION_COLUMNS, declared without types, so adding a field to that array adds
			// the column here and to the fetch; position gives the display order.
			final StringBuilder recommendations = new StringBuilder("CREATE TABLE " + T_RECOMMENDATIONS + " (lang TEXT, position INTEGER");
			for (String column : RECOMMENDATION_COLUMNS) {
				recommendations.append(", ").append(column);
			}
			db.execSQL(recommendations.append(")").toString());
			db.execSQL("CREATE TABLE " + T_PARTNER_NOTIFICATIONS + " (id INTEGER PRIMARY KEY, nextShow INTEGER)");
			db.execSQL("CREATE TABLE " + T_PROMOTIONS + " (promoId INTEGER PRIMARY KEY, time INTEGER, cancelled INTEGER)");
			db.execSQL("CREATE TABLE " + T_SYNC_POINT + " (pname TEXT PRIMARY KEY)");
			// next_id and previous_id default to -1 and the two update times to 0, so a row
			// written only by the short addUpdateBlogEntry reads as having no neighbours and no
			// detail refresh yet.
			db.execSQL("CREATE TABLE " + T_BLOG + " (_id INTEGER PRIMARY KEY, lang TEXT, title TEXT, ts TEXT, cb_id INTEGER, tb_id INTEGER, "
					+ "url TEXT, teaser TEXT, content TEXT, numVisits INTEGER, cb_publicName TEXT, tb_publicName TEXT, creationDate INTEGER, "
					+ "next_id INTEGER DEFAULT -1, previous_id INTEGER DEFAULT -1, localTime INTEGER DEFAULT 0, serverTime INTEGER DEFAULT 0)");
			// Test reports carry the article columns plus the list icon as a blob and the rating
			// fields of a full report, with the same -1 and 0 defaults as blog entries.
			db.execSQL("CREATE TABLE " + T_TESTS + " (_id INTEGER PRIMARY KEY, icon BLOB, title TEXT, ts TEXT, avgRating INTEGER, creationDate INTEGER, "
					+ "lang TEXT, iconUrl TEXT, url TEXT, teaser TEXT, content TEXT, numVisits INTEGER, cb_publicName TEXT, tb_publicName TEXT, "
					+ "next_id INTEGER DEFAULT -1, previous_id INTEGER DEFAULT -1, localTime INTEGER DEFAULT 0, serverTime INTEGER DEFAULT 0, "
					+ "appId TEXT, version TEXT, ratingText TEXT, fbRating INTEGER, featuresBenefit TEXT, soRating INTEGER, screenOperation TEXT, "
					+ "ssRating INTEGER, speedStability TEXT, pRating INTEGER, price TEXT, screenshots TEXT)");
			// Blog and test comments share one layout; article_id links each comment to its
			// article and is what deleteOldArticles uses to find orphans.
			for (String table : new String[] {T_BLOG_COMMENTS, T_TEST_COMMENTS}) {
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, comment TEXT, cb_publicName TEXT, creationDate INTEGER, article_id INTEGER, cb_id INTEGER)");
			}
			// checked holds the time of the last server answer, which hasValidCachedLicense
			// compares against LICENSE_VALIDITY.
			db.execSQL("CREATE TABLE " + T_LICENSES + " (pname TEXT PRIMARY KEY, checked INTEGER, licensed INTEGER)");
			db.execSQL("CREATE TABLE " + T_TRACKED + " (appId TEXT PRIMARY KEY, isUpdate INTEGER, time INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/* ---- common ---- */

	private long[] getLastUpdate(String kind, String language) {
		// Returns {local, server} for the kind and language, or {0, 0} when no refresh has been
		// recorded, so 0 means never updated.
		final Cursor c = db().query(T_LAST_UPDATE, new String[] {"local", "server"}, "kind = ? AND lang = ?",
				new String[] {kind, language}, null, null, null);
		try {
			return c.moveToFirst() ? new long[] {c.getLong(0), c.getLong(1)} : new long[] {0, 0};
		} finally {
			c.close();
		}
	}

	private void setLastUpdate(String kind, String language, long local, long server) {
		final ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("lang", language);
		values.put("local", local);
		values.put("server", server);
		// CONFLICT_REPLACE on the (kind, lang) key overwrites the earlier pair, so each list and
		// language has at most one row.
		db().insertWithOnConflict(T_LAST_UPDATE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Updates the row matching the where clause, or inserts values as a new row.
	 */
	private void upsert(String table, ContentValues values, String where, String[] whereArgs) {
		final SQLiteDatabase db = db();
		// The transaction keeps the update and the fallback insert together, so either both take
		// effect or neither does.
		db.beginTransaction();
		try {
			// update returns the number of changed rows, and a row is inserted only when none
			// matched. On a match, columns absent from values keep their stored data; on an insert
			// they get NULL or their default.
			if (db.update(table, values, where, whereArgs) == 0) {
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Turns each value into text for selection arguments with String.valueOf; for example args(3,
	 * "de") gives {"3", "de"}, and a null value becomes the text "null".
	 */
	private static String[] args(Object... values) {
		final String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/* ---- categories ---- */

	public long[] getAppsCategoriesLastUpdate(String language) {
		return getLastUpdate(KIND_CATEGORIES, language);
	}

	public void setAppsCategoriesLastUpdate(String language, long local, long server) {
		setLastUpdate(KIND_CATEGORIES, language, local, server);
	}

	public Cursor fetchAllAppsTypes(String language) {
		// Sorting by rowid returns rows in insertion order, and an upsert that updates an existing
		// row keeps its place.
		return db().query(T_TYPES, new String[] {"type", "name", "allName", "allCount"}, "lang = ?",
				args(language), null, null, "rowid");
	}

	public Cursor fetchAllAppsCategories(int type, String language) {
		return db().query(T_CATEGORIES, new String[] {"id", "name", "count", "npa", "nfa", "client"},
				"type = ? AND lang = ?", args(type, language), null, null, "rowid");
	}

	/**
	 * Empties both tables for one language ahead of a full reload, with the types and categories
	 * deleted in two separate statements.
	 */
	public void deleteCategoryTypesAndCategories(String language) {
		db().delete(T_TYPES, "lang = ?", args(language));
		db().delete(T_CATEGORIES, "lang = ?", args(language));
	}

	public void addUpdateAppsType(int type, String language, String name, String allName, int allCount) {
		final ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("lang", language);
		values.put("name", name);
		values.put("allName", allName);
		values.put("allCount", allCount);
		// Keyed on (type, lang), matching the table's primary key, so a repeated call updates the
		// row in place.
		upsert(T_TYPES, values, "type = ? AND lang = ?", args(type, language));
	}

	public void addUpdateAppsCategory(int type, String id, String language, String name, int count, int npa, int nfa, String client) {
		final ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("id", id);
		values.put("lang", language);
		values.put("name", name);
		values.put("count", count);
		values.put("npa", npa);
		values.put("nfa", nfa);
		values.put("client", client);
		// Keyed on all three primary key columns, so the same category id can exist under several
		// types and languages.
		upsert(T_CATEGORIES, values, "type = ? AND id = ? AND lang = ?", args(type, id, language));
	}

	/* ---- top apps and their popups ---- */

	public long[] getAppsRecommendationsLastUpdate(String language) {
		return getLastUpdate(KIND_RECOMMENDATIONS, language);
	}

	public void setAppsRecommendationsLastUpdate(String language, long local, long server) {
		setLastUpdate(KIND_RECOMMENDATIONS, language, local, server);
	}

	public Cursor fetchAllAppsRecommendations(String language) {
		// RECOMMENDATION_COLUMNS doubles as the projection, so the cursor columns come back in
		// exactly the order that array lists.
		return db().query(T_RECOMMENDATIONS, RECOMMENDATION_COLUMNS, "lang = ?", args(language), null, null, "position");
	}

	public void deleteAppsRecommendations(String language) {
		db().delete(T_RECOMMENDATIONS, "lang = ?", args(language));
	}

	/**
	 * A plain insert into a table without a key, so adding the same app twice yields two rows, and
	 * deleteAppsRecommendations clears a language before a reload. The icon and badge blobs stay
	 * empty here until the two update methods below fill them by URL. Booleans are stored as 1 or
	 * 0.
	 */
	public void addAppRecommendation(String language, int position, AppVO app) {
		final ContentValues v = new ContentValues();
		v.put("lang", language);
		v.put("position", position);
		v.put("id", app.id);
		v.put("iconUrl", app.iconUrl);
		v.put("badgeUrl", app.promoBadgeUrl);
		v.put("title", app.title);
		v.put("url", app.localizedUrl);
		v.put("ownerName", app.ownerName);
		v.put("ownerId", app.ownerId);
		v.put("priceMicros", app.priceMicros);
		v.put("priceMicrosMarket", app.priceMicrosMarket);
		v.put("priceCurrency", app.priceCurrency);
		v.put("priceMicrosBc", app.priceMicrosBillingCurrency);
		v.put("priceMicrosMarketBc", app.priceMicrosMarketBillingCurrency);
		v.put("billingCurrency", app.billingCurrency);
		v.put("avgRating", app.avgRating);
		v.put("assetId", app.assetId);
		v.put("versionCode", app.versionCode);
		v.put("size", app.size);
		v.put("permissions", app.permissionsStr);
		v.put("minSdk", app.minSdkVersion);
		v.put("minSdkName", app.minSdkVersionString);
		v.put("maxSdk", app.maxSdkVersion);
		v.put("maxSdkName", app.maxSdkVersionString);
		v.put("screenFlagsSet", app.screenFlagsSet ? 1 : 0);
		v.put("supportsLarge", app.supportsLargeScreens ? 1 : 0);
		v.put("supportsNormal", app.supportsNormalScreens ? 1 : 0);
		v.put("supportsSmall", app.supportsSmallScreens ? 1 : 0);
		v.put("anyDensity", app.supportsAnyDensity ? 1 : 0);
		v.put("purchased", app.purchased ? 1 : 0);
		v.put("appOfTheWeek", app.appOfTheWeek ? 1 : 0);
		v.put("beta", app.betaApp ? 1 : 0);
		v.put("trackingUrl", app.trackingInfo.installTrackingURL);
		v.put("trackingExternal", app.trackingInfo.installTrackingExternal ? 1 : 0);
		v.put("toGooglePlay", app.trackingInfo.fromRecommendationsToGooglePlay ? 1 : 0);
		db().insert(T_RECOMMENDATIONS, null, v);
	}

	public void updateAppRecommendationIcon(String iconUrl, byte[] data) {
		final ContentValues values = new ContentValues();
		values.put("icon", data);
		// Updates every row whose iconUrl matches, in any language, so one download fills all
		// entries that share the image.
		db().update(T_RECOMMENDATIONS, values, "iconUrl = ?", args(iconUrl));
	}

	public void updateAppRecommendationPromoBadge(String badgeUrl, byte[] data) {
		final ContentValues values = new ContentValues();
		values.put("badge", data);
		db().update(T_RECOMMENDATIONS, values, "badgeUrl = ?", args(badgeUrl));
	}

	public void addUpdatePartnerNotification(int id, long nextShowTime) {
		final ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("nextShow", nextShowTime);
		// Replaces by the id primary key, so only the latest next-show time per notification is
		// kept.
		db().insertWithOnConflict(T_PARTNER_NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return when the partner notification may show again; 0 if it was never shown
	 */
	public long getPartnerNotificationNextShowTime(int id) {
		final Cursor c = db().query(T_PARTNER_NOTIFICATIONS, new String[] {"nextShow"}, "id = ?", args(id), null, null, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public void addUpdateAppPromotion(int promoId, long time, boolean cancelled) {
		final ContentValues values = new ContentValues();
		values.put("promoId", promoId);
		values.put("time", time);
		values.put("cancelled", cancelled ? 1 : 0);
		// Replaces any earlier state for the promotion; time is the moment it was deferred, which
		// isAppPromotionDue adds the defer period to.
		db().insertWithOnConflict(T_PROMOTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteAppPromotion(int promoId) {
		db().delete(T_PROMOTIONS, "promoId = ?", args(promoId));
	}

	/**
	 * A promotion is due unless it was cancelled, or deferred less than a day ago.
	 */
	public boolean isAppPromotionDue(int promoId, long now) {
		final Cursor c = db().query(T_PROMOTIONS, new String[] {"time", "cancelled"}, "promoId = ?", args(promoId), null, null, null);
		try {
			// Due when no row exists, or when the promotion is not cancelled and the stored time
			// plus PROMOTION_DEFER_PERIOD has passed. Stored at 1000, it stays hidden at now =
			// 86400999 and is due at 86401000. A cancelled row stays not due until
			// deleteAppPromotion removes it.
			return !c.moveToFirst() || (c.getInt(1) == 0 && c.getLong(0) + PROMOTION_DEFER_PERIOD <= now);
		} finally {
			c.close();
		}
	}

	/* ---- my apps ---- */

	public void writeAppsInstalledAtSyncPoint(ArrayList<String> packageNames) {
		final SQLiteDatabase db = db();
		// The delete and all inserts share one transaction, so a failure partway through leaves
		// the previous snapshot in place; CONFLICT_IGNORE skips duplicate package names instead of
		// failing.
		db.beginTransaction();
		try {
			db.delete(T_SYNC_POINT, null, null);
			for (String packageName : packageNames) {
				final ContentValues values = new ContentValues();
				values.put("pname", packageName);
				db.insertWithOnConflict(T_SYNC_POINT, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public ArrayList<String> fetchAllAppsInstalledAtSyncPoint() {
		final ArrayList<String> result = new ArrayList<String>();
		// There is no ORDER BY, so names come back in no guaranteed order, and the list is empty
		// when no snapshot was written.
		final Cursor c = db().query(T_SYNC_POINT, new String[] {"pname"}, null, null, null, null, null);
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		return result;
	}

	/* ---- articles: blog entries and test reports ---- */

	/**
	 * Keeps the newest num articles of each language and the comments of those.
	 */
	private void deleteOldArticles(String table, String commentsTable, int num) {
		final SQLiteDatabase db = db();
		// For each article, the subquery counts newer articles of the same language, with the
		// higher _id counting as newer on equal creationDate, and the article is kept only if that
		// count is below num. With num = 2 and entries dated 30, 20, 20 with ids 5, 7, 6, the
		// counts are 0, 1 and 2, so id 6 is deleted. With num = 0, every row goes.
		db.execSQL("DELETE FROM " + table + " WHERE _id NOT IN (SELECT a._id FROM " + table + " a WHERE "
				+ "(SELECT COUNT(*) FROM " + table + " b WHERE b.lang = a.lang AND (b.creationDate > a.creationDate "
				+ "OR (b.creationDate = a.creationDate AND b._id > a._id))) < ?)", new Object[] {num});
		// Runs after the article delete, so it removes the comments of the articles just dropped
		// along with any whose article was never stored.
		db.execSQL("DELETE FROM " + commentsTable + " WHERE article_id NOT IN (SELECT _id FROM " + table + ")");
	}

	private Cursor fetchArticle(String table, int id, String... extraColumns) {
		// The columns are title, then ARTICLE_COLUMNS, then the extras: index 0 is title, 1 to 11
		// are the shared columns and 12 onward the extras, so fetchTestReport's icon sits at index
		// 12.
		final String[] columns = new String[ARTICLE_COLUMNS.length + 1 + extraColumns.length];
		columns[0] = "title";
		System.arraycopy(ARTICLE_COLUMNS, 0, columns, 1, ARTICLE_COLUMNS.length);
		System.arraycopy(extraColumns, 0, columns, ARTICLE_COLUMNS.length + 1, extraColumns.length);
		return db().query(table, columns, "_id = ?", args(id), null, null, null);
	}

	/**
	 * Expects the two-element {local, server} array in the layout getLastUpdate returns.
	 */
	private void setArticleLastUpdate(String table, int id, long[] localAndServer) {
		final ContentValues values = new ContentValues();
		values.put("localTime", localAndServer[0]);
		values.put("serverTime", localAndServer[1]);
		db().update(table, values, "_id = ?", args(id));
	}

	private Cursor fetchComments(String table, int articleId) {
		// Oldest first, with _id breaking ties between comments created at the same time.
		return db().query(table, new String[] {"_id", "comment", "cb_publicName", "creationDate"},
				"article_id = ?", args(articleId), null, null, "creationDate, _id");
	}

	private void addUpdateComment(String table, int commentId, int articleId, String comment, int createdById, String createdByPublicName, long creationDate) {
		final ContentValues values = new ContentValues();
		values.put("_id", commentId);
		values.put("article_id", articleId);
		values.put("comment", comment);
		values.put("cb_id", createdById);
		values.put("cb_publicName", createdByPublicName);
		values.put("creationDate", creationDate);
		// Replaces by comment _id, so a comment received again overwrites its stored text and
		// author.
		db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/* ---- blog ---- */

	public Cursor fetchAllBlogEntryTeasers(String language) {
		// Newest first, with _id DESC matching deleteOldArticles' tie-break, so the order shown
		// agrees with which entries survive trimming.
		return db().query(T_BLOG, new String[] {"_id", "title", "ts", "cb_publicName", "creationDate"},
				"lang = ?", args(language), null, null, "creationDate DESC, _id DESC");
	}

	public long[] getBlogEntryLastUpdate(String language) {
		return getLastUpdate(KIND_BLOG, language);
	}

	public void setBlogEntriesLastUpdate(String language, long local, long server) {
		setLastUpdate(KIND_BLOG, language, local, server);
	}

	public void addUpdateBlogEntry(int id, String language, String title, String teaserShort, int createdById,
			String createdByPublicName, long creationDate, int translatedById, String translatedByPublicName) {
		final ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("lang", language);
		values.put("title", title);
		values.put("ts", teaserShort);
		values.put("cb_id", createdById);
		values.put("cb_publicName", createdByPublicName);
		values.put("creationDate", creationDate);
		values.put("tb_id", translatedById);
		values.put("tb_publicName", translatedByPublicName);
		// Writes only the list-level columns through upsert, so detail already stored (content,
		// neighbours, update times) survives a list refresh.
		upsert(T_BLOG, values, "_id = ?", args(id));
	}

	public void addUpdateBlogEntry(int id, String language, String title, String url, String teaserShort, String teaser,
			String content, int numVisits, int createdById, String createdByPublicName, long creationDate,
			int translatedById, String translatedByPublicName, int nextId, int previousId) {
		// The short overload runs first so the row exists before the plain update below adds the
		// detail columns; in the other order, the update would match nothing for a new id.
		addUpdateBlogEntry(id, language, title, teaserShort, createdById, createdByPublicName, creationDate, translatedById, translatedByPublicName);
		final ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("teaser", teaser);
		values.put("content", content);
		values.put("numVisits", numVisits);
		values.put("next_id", nextId);
		values.put("previous_id", previousId);
		db().update(T_BLOG, values, "_id = ?", args(id));
	}

	public void deleteOldBlogEntries() {
		// The limit comes from the app's storage settings at call time, so changing that setting
		// takes effect on the next trim.
		deleteOldArticles(T_BLOG, T_BLOG_COMMENTS, mApp.mStorageSettings.mBlogEntriesNum);
	}

	public Cursor fetchBlogEntry(int id) {
		return fetchArticle(T_BLOG, id);
	}

	public void setBlogEntryLastUpdate(int id, long[] localAndServer) {
		setArticleLastUpdate(T_BLOG, id, localAndServer);
	}

	public Cursor fetchBlogEntryComments(int blogEntryId) {
		return fetchComments(T_BLOG_COMMENTS, blogEntryId);
	}

	public void addUpdateBlogEntryComment(int commentId, int blogEntryId, String comment, int createdById, String createdByPublicName, long creationDate) {
		addUpdateComment(T_BLOG_COMMENTS, commentId, blogEntryId, comment, createdById, createdByPublicName, creationDate);
	}

	public void deleteBlogEntryComment(int commentId) {
		db().delete(T_BLOG_COMMENTS, "_id = ?", args(commentId));
	}

	/* ---- test reports ---- */

	public Cursor fetchAllTestReportTeasers(String language) {
		return db().query(T_TESTS, new String[] {"_id", "icon", "title", "ts", "avgRating", "creationDate"},
				"lang = ?", args(language), null, null, "creationDate DESC, _id DESC");
	}

	public long[] getTestReportLastUpdate(String language) {
		return getLastUpdate(KIND_TESTS, language);
	}

	public void setTestReportsLastUpdate(String language, long local, long server) {
		setLastUpdate(KIND_TESTS, language, local, server);
	}

	/**
	 * The stored icon stays while the icon URL is unchanged.
	 */
	public void addUpdateTestReport(int id, String language, String iconUrl, String title, String teaserShort, int avgRating, long creationDate) {
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			final ContentValues values = new ContentValues();
			// Clears the stored icon only when the URL differs from the given one; IS NOT compares
			// NULL like a value, so a row whose stored iconUrl is NULL also counts as changed, and
			// a missing row is not touched.
			values.putNull("icon");
			db.update(T_TESTS, values, "_id = ? AND iconUrl IS NOT ?", args(id, iconUrl));
			values.clear();
			values.put("_id", id);
			values.put("lang", language);
			values.put("iconUrl", iconUrl);
			values.put("title", title);
			values.put("ts", teaserShort);
			values.put("avgRating", avgRating);
			values.put("creationDate", creationDate);
			// upsert opens a transaction nested in this one, so the icon reset and the row write
			// commit together, and a cleared icon makes the URL show up in
			// fetchTestReportsWithoutIcons.
			upsert(T_TESTS, values, "_id = ?", args(id));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public Cursor fetchTestReportsWithoutIcons(String language) {
		// distinct = true returns each missing URL once even when several reports share it;
		// updateTestReportIcon then fills all of them by that URL.
		return db().query(true, T_TESTS, new String[] {"iconUrl"}, "lang = ? AND icon IS NULL AND iconUrl IS NOT NULL",
				args(language), null, null, null, null);
	}

	public void updateTestReportIcon(String iconUrl, byte[] icon) {
		final ContentValues values = new ContentValues();
		values.put("icon", icon);
		db().update(T_TESTS, values, "iconUrl = ?", args(iconUrl));
	}

	public void deleteOldTestReports() {
		deleteOldArticles(T_TESTS, T_TEST_COMMENTS, mApp.mStorageSettings.mTestReportsNum);
	}

	/**
	 * Stores a whole report; the list columns through the list upsert, so its icon stays.
	 */
	public void addUpdateTestReport(int id, String language, String iconUrl, String title, String teaserShort, int avgRating,
			long creationDate, String url, String teaser, int numVisits, String createdByPublicName, String translatedByPublicName,
			int nextId, int previousId, String appId, String version, String ratingText, int fbRating, String featuresBenefit,
			int soRating, String screenOperation, int ssRating, String speedStability, int pRating, String price, String screenshots) {
		// The list write comes first so the row exists and its icon is kept or reset by URL; the
		// plain update then adds the detail columns.
		addUpdateTestReport(id, language, iconUrl, title, teaserShort, avgRating, creationDate);
		final ContentValues v = new ContentValues();
		v.put("url", url);
		v.put("teaser", teaser);
		v.put("numVisits", numVisits);
		v.put("cb_publicName", createdByPublicName);
		v.put("tb_publicName", translatedByPublicName);
		v.put("next_id", nextId);
		v.put("previous_id", previousId);
		v.put("appId", appId);
		v.put("version", version);
		v.put("ratingText", ratingText);
		v.put("fbRating", fbRating);
		v.put("featuresBenefit", featuresBenefit);
		v.put("soRating", soRating);
		v.put("screenOperation", screenOperation);
		v.put("ssRating", ssRating);
		v.put("speedStability", speedStability);
		v.put("pRating", pRating);
		v.put("price", price);
		v.put("screenshots", screenshots);
		db().update(T_TESTS, v, "_id = ?", args(id));
	}

	public Cursor fetchTestReport(int id) {
		// These extras follow title and ARTICLE_COLUMNS in the cursor, starting at index 12, so
		// their order is part of what readers depend on.
		return fetchArticle(T_TESTS, id, "icon", "avgRating", "appId", "version", "ratingText", "fbRating", "featuresBenefit",
				"soRating", "screenOperation", "ssRating", "speedStability", "pRating", "price", "screenshots");
	}

	public void setTestReportLastUpdate(int id, long[] localAndServer) {
		setArticleLastUpdate(T_TESTS, id, localAndServer);
	}

	public Cursor fetchTestReportComments(int testReportId) {
		return fetchComments(T_TEST_COMMENTS, testReportId);
	}

	public void deleteTestReportComment(int commentId) {
		db().delete(T_TEST_COMMENTS, "_id = ?", args(commentId));
	}

	public void addUpdateTestReportComment(int commentId, int testReportId, String comment, int createdById, String createdByPublicName, long creationDate) {
		addUpdateComment(T_TEST_COMMENTS, commentId, testReportId, comment, createdById, createdByPublicName, creationDate);
	}

	/* ---- services ---- */

	/**
	 * @param ignoreAge true to accept a confirmed licence of any age
	 */
	public boolean hasValidCachedLicense(String pname, boolean ignoreAge) {
		// Only rows with licensed = 1 count, so a stored negative answer reads as no valid cache.
		// Checked at t, a licence is accepted up to t + 86399999 ms and rejected from t + 86400000
		// unless ignoreAge is true.
		final Cursor c = db().query(T_LICENSES, new String[] {"checked"}, "pname = ? AND licensed = 1", args(pname), null, null, null);
		try {
			return c.moveToFirst() && (ignoreAge || System.currentTimeMillis() - c.getLong(0) < LICENSE_VALIDITY);
		} finally {
			c.close();
		}
	}

	public void addUpdateLicensedApp(String pname, long checkedAt, boolean licensed) {
		final ContentValues values = new ContentValues();
		values.put("pname", pname);
		values.put("checked", checkedAt);
		values.put("licensed", licensed ? 1 : 0);
		// Replaces by pname, keeping only the latest answer and its check time for each package.
		db().insertWithOnConflict(T_LICENSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setAppTracked(String appId, boolean isUpdate) {
		final ContentValues values = new ContentValues();
		values.put("appId", appId);
		values.put("isUpdate", isUpdate ? 1 : 0);
		values.put("time", System.currentTimeMillis());
		// Stamps the current wall-clock time; a later call for the same appId replaces the row, so
		// only the latest tracking is kept.
		db().insertWithOnConflict(T_TRACKED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
