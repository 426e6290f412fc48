/*
 * Hands over a fetched image as a stream together with the URL it was loaded from.
 */
package de.renberel.app.interfaces;

import java.io.InputStream;

/**
 * Called by ImageLoaderQueue on its worker thread once an image has been fetched.
 */
public interface OnImageLoadedListener {
	public void imageLoaded(String imageURL, InputStream imageData);
}
