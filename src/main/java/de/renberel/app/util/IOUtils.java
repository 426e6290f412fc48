/*
 * Collects helpers for images, currency text, HTML pages, stream reading and connectivity. The
 * image helpers share one flow. displayImageOrAddToQueue either shows a cached image or records
 * which view waits for the URL and queues the download. The loader then passes the stream to
 * storeImageInCacheAndDisplay, which reads the bytes, takes the waiting view out of the map under
 * its lock, caches the bytes and sets the bitmap through the handler.
 */
package de.renberel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.renberel.app.RenbeRelApp;
import de.renberel.appcenter.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;

public class IOUtils {

	/**
	 * Shows the cached image of url, or remembers the view under url and queues the download.
	 * Callers hold the lock of views.
	 */
	public static void displayImageOrAddToQueue(String url, ImageView view, LRUCache<byte[]> cache,
			ImageLoaderQueue queue, HashMap<String, ImageView> views) {
		final byte[] data = cache.get(url);
		if (data != null) {
			storeImageInCacheAndDisplay(url, data, cache, view, null);
		} else if (url != null) {
			// A second view for the same url replaces the first in the map, so only the last
			// registered view gets the downloaded image.
			views.put(url, view);
			queue.add(url);
		}
	}

	/**
	 * Reads the image, caches it and shows it in the view that waits for url.
	 * @return the image bytes, or null when they could not be read
	 */
	public static byte[] storeImageInCacheAndDisplay(String url, InputStream in, LRUCache<byte[]> cache,
			HashMap<String, ImageView> views, Handler handler) {
		try {
			final byte[] data = getBytes(in);
			final ImageView view;
			// The view is taken out under the lock of views, the same lock the callers of
			// displayImageOrAddToQueue hold, so a finished download and a new registration cannot
			// interleave.
			synchronized (views) {
				view = views.remove(url);
			}
			storeImageInCacheAndDisplay(url, data, cache, view, handler);
			return data;
		} catch (IOException e) {
			// On a read error the waiting view stays in the map. In neither case is the stream
			// closed here.
			return null;
		}
	}

	/**
	 * Caches the image and shows it in view; with a handler the view is set through it.
	 */
	public static void storeImageInCacheAndDisplay(String url, byte[] data, LRUCache<byte[]> cache,
			final ImageView view, Handler handler) {
		if (data == null)
			return;
		// The bytes are cached even when no view waits for them or they cannot be decoded.
		cache.put(url, data);
		if (view == null)
			return;
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null)
			return;
		// Without a handler, the caller must already be on the main thread.
		if (handler == null) {
			view.setImageBitmap(bitmap);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.setImageBitmap(bitmap);
				}
			});
		}
	}

	public static void addDivider(LinearLayout parent, Context context, boolean light) {
		final ImageView divider = new ImageView(context);
		divider.setImageResource(light ? R.drawable.divider_light_dark : R.drawable.divider_light);
		divider.setScaleType(ImageView.ScaleType.FIT_XY);
		parent.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 1,000,000 micros are one unit of the currency.
	 */
	public static String printAmountInCurrency(long micros, String currencyCode) {
		final NumberFormat format = NumberFormat.getCurrencyInstance();
		try {
			final Currency currency = Currency.getInstance(currencyCode);
			format.setCurrency(currency);
			// Fraction digits follow the currency: 1,990,000 micros in EUR print as 1.99 in the
			// default locale's style, and 150,000,000 micros in JPY print as 150.
			format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
			format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
		} catch (Exception e) {
			// A null or unknown code makes Currency.getInstance throw, so the amount is printed
			// with two decimals and the raw code, or with no code for null.
			return String.format("%.2f %s", micros / 1000000.0, currencyCode == null ? "" : currencyCode);
		}
		return format.format(micros / 1000000.0);
	}

	/**
	 * The web view workaround of the preferences scales the text down or up by the screen density.
	 */
	public static void displayHtml(String html, String css, WebView view) {
		final Preferences preferences = ((RenbeRelApp) view.getContext().getApplicationContext()).mPreferences;
		final float density = view.getResources().getDisplayMetrics().density;
		// Size down wins over size up. With density 2, size down gives body{font-size:50%} and
		// size up gives 200%; with neither set, no size rule is added.
		final float scale = preferences.mFixSizeDown ? 1 / density : preferences.mFixSizeUp ? density : 1;
		final String size = scale == 1 ? "" : "body{font-size:" + Math.round(100 * scale) + "%}";
		// The caller's css comes after the size rule, so it can still override the font size.
		final String page = "<html><head><meta charset=\"utf-8\"><style>" + size + css + "</style></head><body>" + html + "</body></html>";
		view.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
	}

	public static byte[] getBytes(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		// Reads to the end of the stream in 8 KB chunks and leaves the stream open.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static boolean connected(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the manager returns null, which is reported as not connected.
		return info != null && info.isConnected();
	}
}
