/*
 * Loads images from URLs on the given executor so that a URL is never queued or loading twice at
 * once. add() claims the URL in a set guarded by its own lock. A pool task then opens the stream,
 * hands it to the listener on the worker thread, and closes it once the callback returns.
 */
package de.renberel.app.util;

import android.util.Log;

import de.renberel.app.interfaces.OnImageLoadedListener;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

/**
 * Fetches images on a pool, each URL once at a time, and hands the stream to the listener on the
 * worker thread.
 */
public class ImageLoaderQueue {

	private static final String TAG = ImageLoaderQueue.class.getSimpleName();
	private final ExecutorService mPool;
	private final OnImageLoadedListener mListener;
	private final HashSet<String> mPending = new HashSet<String>();

	public ImageLoaderQueue(ExecutorService pool, OnImageLoadedListener listener) {
		mPool = pool;
		mListener = listener;
	}

	public void add(final String url) {
		synchronized (mPending) {
			if (url == null || !mPending.add(url))
				return;
		}
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final InputStream in = new URL(url).openStream();
					try {
						mListener.imageLoaded(url, in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed to load " + url, e);
				} finally {
					synchronized (mPending) {
						// Runs after success and failure alike, so the URL can be requested again.
						mPending.remove(url);
					}
				}
			}
		});
	}
}
