/*
 * Receives package broadcasts and forwards the action and the bare package name to every
 * registered listener.
 */
package de.renberel.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Hands package added, removed and replaced broadcasts on to the registered listeners. A removal
 * that is part of an update is not passed on.
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {

	private final ArrayList<PackageListener> mListeners = new ArrayList<PackageListener>();

	public synchronized void addListener(PackageListener listener) {
		mListeners.add(listener);
	}

	public synchronized void removeListener(PackageListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An update arrives as a removal carrying EXTRA_REPLACING followed by further broadcasts,
		// so only the removal half is skipped.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
			return;
		final String packageName = intent.getData().getSchemeSpecificPart();
		final ArrayList<PackageListener> listeners;
		// Listeners are copied under the lock and called outside it, so a listener may register or
		// unregister during its own callback.
		synchronized (this) {
			listeners = new ArrayList<PackageListener>(mListeners);
		}
		for (PackageListener listener : listeners) {
			listener.packageAction(intent.getAction(), packageName);
		}
	}
}
