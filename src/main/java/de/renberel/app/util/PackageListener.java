/*
 * Callback that PackageBroadcastReceiver invokes once per forwarded package broadcast.
 */
package de.renberel.app.util;

/**
 * Told about package broadcasts. action is the Intent action, packageName the bare package name.
 */
public interface PackageListener {
	public void packageAction(String action, String packageName);
}
