/*
 * Stand-in for the app-store server, which can't be had: a small working replacement that answers
 * the app's requests from data.json beside it, on the JDK's HTTP server bound to 127.0.0.1. It
 * pages, filters and stores what the app posts. Purchases answer unpaid and the licence request
 * always refuses; only a test's own call (setAbleToPay, addValidVoucher) changes the first.
 */
package de.renberel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** An HTTP status other than 200, with an optional body. */
	static class Status extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Status(int code) {
			super(String.valueOf(code));
			this.code = code;
		}
	}

	/** The shortest search word, as the client's text search_error_searchWordTooShort gives it. */
	private static final int MIN_SEARCH_WORD = 2;

	private final HttpServer mServer;
	private final JSONObject mData;
	private final JSONObject mAccount;
	private final Set<String> mThreadsRead = new HashSet<String>();
	private final Map<String, Long> mValidVouchers = new HashMap<String, Long>();
	private final Map<String, Long> mPurchased = new HashMap<String, Long>();
	private final List<String> mRequests = new ArrayList<String>();
	private Map<String, String> mLastParams;
	private volatile boolean mAbleToPay;
	private volatile boolean mSendOffers;
	private int mNextId = 1000;

	public static StubServer start() throws IOException, JSONException {
		return new StubServer(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
	}

	StubServer(String data) throws IOException, JSONException {
		mData = new JSONObject(data);
		mAccount = mData.getJSONObject("account");
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The account may pay: purchases go through instead of asking for a payment method. */
	public void setAbleToPay(boolean ableToPay) {
		mAbleToPay = ableToPay;
	}

	/** The top apps reply brings the offers of data.json: popups and the jump to My apps. */
	public void setSendOffers(boolean sendOffers) {
		mSendOffers = sendOffers;
	}

	/** The account bought the app at that time; it may be refunded for data.json's refund time. */
	public synchronized void setPurchased(String appId, long time) throws JSONException {
		mPurchased.put(appId, time + mData.getLong("refundMinutes") * 60 * 1000L);
	}

	/** The account is new: no bookings, and no billing country or currency yet. */
	public synchronized void setNewAccount() throws JSONException {
		mData.getJSONObject("statement").put("bookings", new JSONArray());
		mAccount.remove("country");
		mAccount.remove("currency");
	}

	/** The forum has count more threads, copies of the first with ids of their own. */
	public synchronized void addThreads(int count) throws JSONException {
		final JSONArray threads = mData.getJSONArray("threads");
		for (int i = 0; i < count; i++)
			threads.put(new JSONObject(threads.getJSONObject(0).toString()).put("id", mNextId++));
	}

	/** The voucher's code may be redeemed once, for its value in micros of the account's currency. */
	public synchronized void addValidVoucher(String code, long micros) {
		mValidVouchers.put(code, micros);
	}

	/** The parameters of the last request. */
	public synchronized Map<String, String> lastParams() {
		return mLastParams;
	}

	/** The paths requested so far, in order. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(mRequests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath().substring(1);
		final Map<String, String> p = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), p);
		final InputStream in = exchange.getRequestBody();
		parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
		byte[] body;
		String type = "application/json";
		int status = 200;
		try {
			synchronized (this) {
				mRequests.add(path);
				mLastParams = p;
				if (path.startsWith("img/")) {
					body = image(path);
					type = "image/png";
				} else if (path.startsWith("apk/")) {
					body = new byte[(int) app(path.substring(4, path.length() - 4)).getLong("s")];
					type = "application/vnd.android.package-archive";
				} else {
					body = route(path, p).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Status s) {
			status = s.code;
			body = new byte[0];
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parse(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			final int eq = pair.indexOf('=');
			final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private JSONObject route(String path, Map<String, String> p) throws Exception {
		final String[] parts = path.split("/");
		final String lang = p.containsKey("lang") ? p.get("lang") : "en";
		final int ls = loginState(p);
		final boolean loggedIn = ls == 1;
		switch (parts[0]) {
		case "tests-teasers":
			return teasers("tests", lang, p, "iu", "ar");
		case "blog-teasers":
			return teasers("blog", lang, p, "cb_id", "cb_pn", "tb_id", "tb_pn");
		case "blog":
			return article("blog", "blogEntry", Integer.parseInt(parts[1]), p);
		case "test":
			return article("tests", "testReport", Integer.parseInt(parts[1]), p);
		case "add-article-comment":
			requireLogin(loggedIn);
			return addArticleComment(p);
		case "forum-threads":
			return forumThreads(p);
		case "forum-all-read":
			for (JSONObject t : list(mData.getJSONArray("threads")))
				mThreadsRead.add(t.getString("id"));
			return new JSONObject();
		case "forum-thread":
			return forumThread(p);
		case "app-rec":
			return appRecommendations(lang);
		case "app-gcl":
			return categories();
		case "app-gal":
			return appsOfCategory(ls, p);
		case "app-sa":
			return search(p);
		case "app-gai":
			return details(app(p.get("pname")));
		case "app-gacs":
			return appComments(p);
		case "app-ac":
			requireLogin(loggedIn);
			return addAppComment(p);
		case "app-gus":
			return myApps(ls, p);
		case "app-sis":
			requireLogin(loggedIn);
			return cancelSyncs(p);
		case "app-gdu":
			return downloadUrl(loggedIn, p);
		case "app-pur-pre":
		case "app-pur-exe":
			requireLogin(loggedIn);
			return purchase(parts[0].endsWith("exe"), p);
		case "app-spm":
			requireLogin(loggedIn);
			return paymentMethod(p);
		case "app-ref":
			requireLogin(loggedIn);
			return refund(p);
		case "app-gfps":
			return feedbackPosts(p);
		case "feedback-post":
			requireLogin(loggedIn);
			return feedbackPost(p);
		case "acc-get-fabc":
			requireLogin(loggedIn);
			return statement();
		case "acc-get-abc":
			requireLogin(loggedIn);
			return statementMonth(p);
		case "app-lic-usr":
			requireLogin(loggedIn);
			return new JSONObject().put("isLicensed", new JSONArray().put("NOT_LICENSED"))
					.put("signedData", new JSONArray().put("")).put("signature", new JSONArray().put(""));
		default:
			throw new Status(404);
		}
	}

	/* ---- accounts ---- */

	/** 1 for the account's login, -1 for another login, 0 for none. */
	private int loginState(Map<String, String> p) throws JSONException {
		if (p.get("email") == null)
			return 0;
		return mAccount.getString("email").equals(p.get("email")) && mAccount.getString("pw").equals(p.get("pw")) ? 1 : -1;
	}

	private static void requireLogin(boolean loggedIn) throws Status {
		if (!loggedIn)
			throw new Status(401);
	}

	/* ---- helpers ---- */

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		final List<JSONObject> result = new ArrayList<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++)
			result.add(array.getJSONObject(i));
		return result;
	}

	private static int intParam(Map<String, String> p, String key, int def) {
		final String v = p.get(key);
		return v == null || v.isEmpty() ? def : Integer.parseInt(v);
	}

	/** Items fr to fr+mr of the list. */
	private static JSONArray page(List<JSONObject> items, Map<String, String> p) {
		final int fr = intParam(p, "fr", 0);
		final int mr = intParam(p, "mr", items.size());
		final JSONArray result = new JSONArray();
		for (int i = fr; i < Math.min(items.size(), fr + mr); i++)
			result.put(items.get(i));
		return result;
	}

	private JSONObject find(String list, String key, String value) throws Exception {
		for (JSONObject o : list(mData.getJSONArray(list))) {
			if (o.getString(key).equals(value))
				return o;
		}
		throw new Status(404);
	}

	private byte[] image(String path) throws IOException {
		final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(new Color(Math.abs(path.hashCode()) & 0xffffff));
		g.fillRect(0, 0, 48, 48);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/* ---- articles ---- */

	private static long modified(JSONObject article) {
		return article.optLong("mt", article.optLong("cd"));
	}

	private List<JSONObject> articles(String list, String lang) throws JSONException {
		final List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject a : list(mData.getJSONArray(list))) {
			if (a.getString("lang").equals(lang))
				result.add(a);
		}
		result.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("cd")).reversed());
		return result;
	}

	private JSONObject teasers(String list, String lang, Map<String, String> p, String... keys) throws JSONException {
		final long since = Long.parseLong(p.getOrDefault("since", "0"));
		final int max = intParam(p, "max", Integer.MAX_VALUE);
		final JSONArray teasers = new JSONArray();
		for (JSONObject a : articles(list, lang)) {
			if (modified(a) > since && teasers.length() < max) {
				final JSONObject t = new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
						.put("ts", a.getString("ts")).put("cd", a.getLong("cd"));
				for (String key : keys) {
					if (key.equals("iu"))
						t.put("iu", url() + "img/test-" + a.getInt("id") + ".png");
					else if (a.has(key))
						t.put(key, a.get(key));
				}
				teasers.put(t);
			}
		}
		return new JSONObject().put("timestamp", System.currentTimeMillis()).put("teasers", teasers);
	}

	/** One article with its comments; 304 when nothing changed since the given time. */
	private JSONObject article(String list, String name, int id, Map<String, String> p) throws Exception {
		final JSONObject a = find(list, "id", String.valueOf(id));
		if (Long.parseLong(p.getOrDefault("since", "0")) >= modified(a))
			throw new Status(304);
		final List<JSONObject> same = articles(list, a.getString("lang"));
		final int index = same.indexOf(a);
		final JSONObject entry = new JSONObject(a.toString());
		entry.remove("comments");
		entry.put("url", "http://example.org/" + list + "/" + id);
		entry.put("nx_id", index > 0 ? same.get(index - 1).getInt("id") : -1);
		entry.put("pr_id", index < same.size() - 1 ? same.get(index + 1).getInt("id") : -1);
		if (list.equals("tests")) {
			entry.put("iu", url() + "img/test-" + id + ".png");
			final JSONArray shots = new JSONArray();
			for (int i = 0; i < a.getJSONArray("shots").length(); i++)
				shots.put(url() + "img/" + a.getJSONArray("shots").getString(i) + ".png");
			entry.put("shots", shots);
		}
		final JSONArray comments = new JSONArray();
		for (JSONObject c : list(a.optJSONArray("comments")))
			comments.put(new JSONObject(c.toString()).put("del", false));
		return new JSONObject().put(name, entry).put("comments", comments).put("timestamp", System.currentTimeMillis());
	}

	private JSONObject addArticleComment(Map<String, String> p) throws Exception {
		final JSONObject a = find(p.get("at").equals("test") ? "tests" : "blog", "id", p.get("aid"));
		final JSONObject c = newComment(p.get("comment"));
		c.put("comment", p.get("comment"));
		a.getJSONArray("comments").put(c);
		a.put("mt", System.currentTimeMillis());
		return c;
	}

	private JSONObject newComment(String text) throws Exception {
		if (text == null || text.trim().isEmpty())
			throw new Status(400);
		if (text.contains("http"))
			throw new Status(403);
		return new JSONObject().put("id", mNextId++).put("cb_id", mAccount.getInt("id"))
				.put("cb_pn", mAccount.getString("pn")).put("cd", System.currentTimeMillis());
	}

	/* ---- forum ---- */

	private JSONObject threadObject(JSONObject t) throws JSONException {
		final JSONObject o = new JSONObject(t.toString());
		o.remove("posts");
		final JSONArray posts = t.getJSONArray("posts");
		final JSONObject last = posts.getJSONObject(posts.length() - 1);
		o.put("xu", t.getBoolean("xu") && !mThreadsRead.contains(t.getString("id")));
		o.put("np", posts.length()).put("lp_id", last.getInt("id")).put("lp_iit", posts.length() - 1)
				.put("lp_cb_pn", last.getString("cb_pn")).put("lp_cd", last.getLong("cd"));
		return o;
	}

	private JSONObject forumThreads(Map<String, String> p) throws JSONException {
		final List<JSONObject> threads = new ArrayList<JSONObject>();
		for (JSONObject t : list(mData.getJSONArray("threads"))) {
			final JSONObject o = threadObject(t);
			if (!"1".equals(p.get("unr")) || o.getBoolean("xu"))
				threads.add(o);
		}
		return new JSONObject().put("threads", page(threads, p)).put("tc", threads.size());
	}

	private JSONObject forumThread(Map<String, String> p) throws Exception {
		final JSONObject t = find("threads", "id", p.get("id"));
		mThreadsRead.add(t.getString("id"));
		final List<JSONObject> posts = list(t.getJSONArray("posts"));
		return new JSONObject().put("thread", threadObject(t)).put("posts", page(posts, p)).put("tc", posts.size());
	}

	/* ---- apps ---- */

	private JSONObject app(String id) throws Exception {
		return find("apps", "id", id);
	}

	private boolean purchased(JSONObject app) throws JSONException {
		return mPurchased.containsKey(app.getString("id"));
	}

	/** The app object that lists show. */
	private JSONObject basic(JSONObject a) throws JSONException {
		final JSONObject o = new JSONObject();
		for (String key : new String[] {"id", "t", "on", "oid", "pm", "pc", "ar", "aid", "vc", "s", "perm", "minv", "minvs", "bet", "itu", "ite", "rgp"}) {
			if (a.has(key))
				o.put(key, a.get(key));
		}
		o.put("iu", url() + "img/icon-" + a.getString("id") + ".png");
		o.put("url", "http://example.org/apps/" + a.getString("id"));
		if (a.optBoolean("pbu"))
			o.put("pbu", url() + "img/badge-" + a.getString("id") + ".png");
		o.put("pur", purchased(a));
		final String currency = mLastParams.get("selcur");
		if (currency != null && !currency.isEmpty())
			o.put("bcu", currency).put("pmbcu", price(a, currency));
		final JSONObject aotw = mData.getJSONObject("aotw");
		if (aotw.getString("app").equals(a.getString("id")))
			o.put("aotw2", true).put("aotw2_pid", aotw.getInt("pid")).put("aotw2_ed", aotw.getLong("ed")).put("aotw2_teaser", aotw.getString("teaser"));
		return o;
	}

	/** The app's price in the currency, converted with the rates of data.json. */
	private long price(JSONObject a, String currency) throws JSONException {
		final JSONObject rates = mData.getJSONObject("rates");
		return Math.round(a.getLong("pm") / rates.getDouble(a.getString("pc")) * rates.getDouble(currency));
	}

	private String categoryName(String id) throws JSONException {
		for (JSONObject t : list(mData.getJSONArray("types"))) {
			for (JSONObject c : list(t.getJSONArray("cats"))) {
				if (c.getString("id").equals(id))
					return c.getString("name");
			}
		}
		// The beta category is the client's own and has no name here.
		return id;
	}

	private JSONObject details(JSONObject a) throws Exception {
		final JSONObject o = basic(a);
		for (String key : new String[] {"d", "vn", "ce", "cp", "cw", "cd", "vd", "dc", "rc"}) {
			if (a.has(key))
				o.put(key, a.get(key));
		}
		o.put("cname", categoryName(a.getString("cat")));
		o.put("nc", a.getJSONArray("comments").length());
		if (purchased(a))
			o.put("ru", mPurchased.get(a.getString("id")));
		final JSONArray shots = a.optJSONArray("shots");
		for (int i = 0; shots != null && i < shots.length(); i++)
			o.put("ss" + i + "pu", url() + "img/" + shots.getString(i) + "-small.png").put("ss" + i + "u", url() + "img/" + shots.getString(i) + ".png");
		final JSONArray tests = new JSONArray();
		for (int i = 0; a.has("tr") && i < a.getJSONArray("tr").length(); i++) {
			final JSONObject test = find("tests", "id", a.getJSONArray("tr").getString(i));
			tests.put(new JSONObject().put("id", test.getInt("id")).put("cd", test.getLong("cd")));
		}
		o.put("tr", tests);
		final JSONArray similar = new JSONArray();
		for (JSONObject other : list(mData.getJSONArray("apps"))) {
			if (other != a && other.getString("cat").equals(a.getString("cat")))
				similar.put(basic(other));
		}
		o.put("sa", similar);
		return o;
	}

	private List<JSONObject> allApps() throws JSONException {
		final List<JSONObject> apps = list(mData.getJSONArray("apps"));
		apps.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("rank")));
		return apps;
	}

	/** The top apps, with the newest blog entry and test report and, when enabled, the offers. */
	private JSONObject appRecommendations(String lang) throws JSONException {
		final JSONArray apps = new JSONArray();
		for (JSONObject a : allApps()) {
			if (!a.optBoolean("bet"))
				apps.put(basic(a));
		}
		final JSONObject result = new JSONObject().put("timestamp", System.currentTimeMillis()).put("apps", apps);
		final List<JSONObject> blog = articles("blog", lang), tests = articles("tests", lang);
		if (!blog.isEmpty())
			result.put("nb", new JSONObject().put("id", blog.get(0).getInt("id")).put("title", blog.get(0).getString("title")));
		if (!tests.isEmpty())
			result.put("nt", new JSONObject().put("id", tests.get(0).getInt("id")).put("title", tests.get(0).getString("title")));
		if (mSendOffers) {
			final JSONObject offers = mData.getJSONObject("offers");
			for (String key : new String[] {"gma", "promo", "partner", "update"})
				result.put(key, offers.get(key));
		}
		return result;
	}

	private JSONObject categories() throws JSONException {
		final JSONArray types = new JSONArray();
		for (JSONObject t : list(mData.getJSONArray("types"))) {
			final JSONArray cats = new JSONArray();
			int all = 0;
			for (JSONObject c : list(t.getJSONArray("cats"))) {
				int paid = 0, free = 0;
				for (JSONObject a : allApps()) {
					if (a.getString("cat").equals(c.getString("id"))) {
						if (a.getLong("pm") > 0) paid++; else free++;
					}
				}
				all += paid + free;
				final JSONObject o = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
						.put("count", paid + free).put("npa", paid).put("nfa", free);
				if (c.has("client"))
					o.put("client", c.getString("client"));
				cats.put(o);
			}
			types.put(new JSONObject().put("type", t.getInt("type")).put("name", t.getString("name"))
					.put("allName", t.getString("allName")).put("allCount", all).put("cats", cats));
		}
		return new JSONObject().put("timestamp", System.currentTimeMillis()).put("types", types);
	}

	private static void sort(List<JSONObject> apps, String order) {
		if ("PUBLISHING_DATE".equals(order))
			apps.sort(Comparator.comparingLong((JSONObject a) -> a.optLong("vd")).reversed());
		else if (order != null && order.startsWith("MARKET_RATING"))
			apps.sort(Comparator.comparingDouble((JSONObject a) -> a.optDouble("ar")).reversed());
	}

	private JSONObject appList(List<JSONObject> apps, Map<String, String> p) throws JSONException {
		sort(apps, p.get("so"));
		final List<JSONObject> objects = new ArrayList<JSONObject>();
		for (JSONObject a : apps)
			objects.add(basic(a));
		return new JSONObject().put("apps", page(objects, p)).put("tc", objects.size());
	}

	private JSONObject appsOfCategory(int ls, Map<String, String> p) throws JSONException {
		final boolean loggedIn = ls == 1;
		final String cid = p.get("cid");
		final boolean beta = loggedIn && mAccount.optBoolean("beta");
		final List<JSONObject> apps = new ArrayList<JSONObject>();
		for (JSONObject a : allApps()) {
			final boolean inCategory = cid == null
					? a.getInt("type") == intParam(p, "ctype", 0) && !a.optBoolean("bet")
					: a.getString("cat").equals(cid) && (!cid.equals("BETAS") || beta);
			final String so = p.get("so");
			final boolean priceMatches = !"MARKET_RATING_PAID".equals(so) || a.getLong("pm") > 0;
			if (inCategory && priceMatches && !("MARKET_RATING_FREE".equals(so) && a.getLong("pm") > 0))
				apps.add(a);
		}
		return appList(apps, p).put("ls", ls).put("b", beta);
	}

	private JSONObject search(Map<String, String> p) throws Exception {
		final List<JSONObject> apps = new ArrayList<JSONObject>();
		if (p.get("oid") != null) {
			for (JSONObject a : allApps()) {
				if (a.getString("oid").equals(p.get("oid")) && !a.optBoolean("bet"))
					apps.add(a);
			}
		} else {
			final String[] words = p.getOrDefault("st", "").toLowerCase().trim().split("\\s+");
			for (String word : words) {
				if (word.length() < MIN_SEARCH_WORD)
					throw new Status(499);
			}
			for (JSONObject a : allApps()) {
				final String text = (a.getString("t") + " " + a.getString("d")).toLowerCase();
				boolean all = !a.optBoolean("bet");
				for (String word : words)
					all &= text.contains(word);
				if (all)
					apps.add(a);
			}
		}
		return appList(apps, p);
	}

	private JSONObject appComments(Map<String, String> p) throws Exception {
		final List<JSONObject> comments = list(app(p.get("pname")).getJSONArray("comments"));
		comments.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("cd")).reversed());
		return new JSONObject().put("comments", page(comments, p)).put("tc", comments.size());
	}

	private JSONObject addAppComment(Map<String, String> p) throws Exception {
		final JSONObject a = app(p.get("pname"));
		if (a.getLong("pm") > 0 && !purchased(a))
			throw new Status(406);
		final JSONObject c = newComment(p.get("txt"));
		a.getJSONArray("comments").put(new JSONObject().put("id", c.getInt("id")).put("r", intParam(p, "r", 0))
				.put("txt", p.get("txt")).put("cb_pn", c.getString("cb_pn")).put("cd", c.getLong("cd")));
		return new JSONObject();
	}

	private JSONObject myApps(int ls, Map<String, String> p) throws Exception {
		final JSONArray apps = new JSONArray();
		final int n = intParam(p, "na", 0);
		for (int i = 0; i < n; i++) {
			for (JSONObject a : allApps()) {
				if (a.getString("id").equals(p.get("aid" + i)) || (a.optBoolean("bet") && a.getString("id").substring(7).equals(p.get("aid" + i))))
					apps.put(basic(a));
			}
		}
		final JSONObject result = new JSONObject().put("ls", ls).put("apps", apps);
		if (ls == 1) {
			final JSONArray si = new JSONArray();
			for (JSONObject sync : list(mAccount.getJSONArray("sync")))
				si.put(basic(app(sync.getString("id"))).put("sf", sync.getInt("sf")));
			result.put("si", si).put("si_sd", System.currentTimeMillis());
		}
		return result;
	}

	/** Drops the account's install (installed=0) or uninstall (installed=1) requests of the apps. */
	private JSONObject cancelSyncs(Map<String, String> p) throws JSONException {
		final Set<String> ids = new HashSet<String>();
		for (int i = 0; i < intParam(p, "na", 0); i++)
			ids.add(p.get("aid" + i));
		final boolean uninstalls = "1".equals(p.get("installed"));
		final JSONArray kept = new JSONArray();
		for (JSONObject sync : list(mAccount.getJSONArray("sync"))) {
			if (!ids.contains(sync.getString("id")) || (sync.getInt("sf") == 16) != uninstalls)
				kept.put(sync);
		}
		mAccount.put("sync", kept);
		return new JSONObject();
	}

	private JSONObject downloadUrl(boolean loggedIn, Map<String, String> p) throws Exception {
		final JSONObject a = app(p.get("pname"));
		if (a.getLong("pm") > 0)
			requireLogin(loggedIn);
		if (a.getLong("pm") > 0 && !purchased(a))
			return new JSONObject().put("status", "appNotPurchased");
		return new JSONObject().put("status", "ok").put("url", url() + "apk/" + a.getString("id") + ".apk");
	}

	/* ---- payment ---- */

	private JSONObject purchase(boolean execute, Map<String, String> p) throws Exception {
		final JSONObject a = app(p.get("pname"));
		if (!mAbleToPay) {
			final JSONObject result = new JSONObject().put("status", "nopm")
					.put("apm", "cc;clickandbuy;paypal_pre;voucher").put("abm", mAccount.getLong("balance"));
			if (mAccount.has("country") && mAccount.has("currency"))
				return result.put("bco", mAccount.getString("country")).put("bcu", mAccount.getString("currency"));
			return result.put("cl", mData.getJSONArray("countries"));
		}
		final boolean priceChanged = a.getLong("pm") != Long.parseLong(p.get("pm")) || !a.getString("pc").equals(p.get("pc"));
		if (!execute || priceChanged) {
			final String currency = mAccount.getString("currency");
			return new JSONObject().put("status", priceChanged ? "pc" : "ok").put("pm", a.getLong("pm")).put("pc", a.getString("pc"))
					.put("pmbcu", price(a, currency)).put("bcu", currency);
		}
		if (a.optBoolean("nr") && !"1".equals(p.get("nrpa")))
			return new JSONObject().put("status", "nrp");
		setPurchased(a.getString("id"), System.currentTimeMillis());
		return new JSONObject().put("status", "ok").put("ru", mPurchased.get(a.getString("id")));
	}

	private JSONObject paymentMethod(Map<String, String> p) throws JSONException {
		if ("redeem".equals(p.get("task"))) {
			final Long value = mValidVouchers.remove(p.get("vc"));
			if (value == null)
				return new JSONObject().put("status", "INVALID_CODE");
			mAccount.put("balance", mAccount.getLong("balance") + value);
			return new JSONObject().put("status", "OK").put("abm", mAccount.getLong("balance")).put("bcu", mAccount.getString("currency"));
		}
		return new JSONObject().put("link", url() + "pay/" + p.get("pm"));
	}

	private JSONObject refund(Map<String, String> p) throws Exception {
		final JSONObject a = app(p.get("appId"));
		final Long refundableUntil = mPurchased.get(a.getString("id"));
		if (refundableUntil == null)
			return new JSONObject().put("status", "notPurchased");
		if (System.currentTimeMillis() >= refundableUntil)
			return new JSONObject().put("status", "refundTimeOver");
		mPurchased.remove(a.getString("id"));
		return new JSONObject().put("status", "ok");
	}

	/* ---- feedback of beta apps ---- */

	private JSONObject feedbackPosts(Map<String, String> p) throws Exception {
		final JSONObject a = app(p.get("pname"));
		final List<JSONObject> posts = list(a.getJSONArray("feedback"));
		return new JSONObject().put("ic", a.optBoolean("fclosed")).put("posts", page(posts, p)).put("tc", posts.size());
	}

	private JSONObject feedbackPost(Map<String, String> p) throws Exception {
		final JSONObject a = app(p.get("aid"));
		if (a.optBoolean("fclosed"))
			throw new Status(410);
		final JSONArray posts = a.getJSONArray("feedback");
		final JSONObject c = newComment(p.get("content"));
		final JSONObject post;
		if ("1".equals(p.get("edit"))) {
			post = find(posts, p.get("pid"));
			if (!post.getString("cb_pn").equals(mAccount.getString("pn")))
				throw new Status(403);
		} else {
			post = new JSONObject().put("id", c.getInt("id")).put("cb_pn", c.getString("cb_pn")).put("cd", c.getLong("cd"));
			posts.put(post);
		}
		post.put("tit", p.get("title")).put("content", p.get("content"));
		return new JSONObject().put("lp_id", post.getInt("id")).put("lp_iit", posts.length() - 1);
	}

	private static JSONObject find(JSONArray array, String id) throws Exception {
		for (JSONObject o : list(array)) {
			if (o.getString("id").equals(id))
				return o;
		}
		throw new Status(404);
	}

	/* ---- account statement ---- */

	private JSONObject statement() throws Exception {
		final List<JSONObject> bookings = list(mData.getJSONObject("statement").getJSONArray("bookings"));
		if (bookings.isEmpty())
			throw new Status(204);
		long balance = 0;
		int first = Integer.MAX_VALUE, last = 0;
		for (JSONObject b : bookings) {
			balance += b.getLong("c");
			final int ym = b.getInt("y") * 100 + b.getInt("m");
			first = Math.min(first, ym);
			last = Math.max(last, ym);
		}
		return new JSONObject().put("bal", balance).put("cur", mAccount.getString("currency"))
				.put("sy", first / 100).put("sm", first % 100 + 1).put("ey", last / 100).put("em", last % 100 + 1);
	}

	private String amount(long micros) throws JSONException {
		return String.format(java.util.Locale.ROOT, "%.2f %s", micros / 1000000.0, mAccount.getString("currency"));
	}

	private JSONObject statementMonth(Map<String, String> p) throws JSONException {
		final int ym = intParam(p, "yr", 0) * 100 + intParam(p, "mth", 0);
		long start = 0, change = 0;
		final JSONArray details = new JSONArray();
		for (JSONObject b : list(mData.getJSONObject("statement").getJSONArray("bookings"))) {
			final int bym = b.getInt("y") * 100 + b.getInt("m");
			if (bym < ym) {
				start += b.getLong("c");
			} else if (bym == ym) {
				change += b.getLong("c");
				final JSONObject detail = new JSONObject().put("t", b.getString("t")).put("dt", b.getLong("dt"))
						.put("c", (b.getLong("c") > 0 ? "+" : "") + amount(b.getLong("c")));
				if (b.has("d"))
					detail.put("d", b.getString("d"));
				details.put(detail);
			}
		}
		return new JSONObject().put("sbal", amount(start)).put("ebal", amount(start + change)).put("details", details);
	}
}
