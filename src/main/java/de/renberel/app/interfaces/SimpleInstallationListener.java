package de.renberel.app.interfaces;

/**
 * Unlike InstallationListener, this reports only the package name and direction, without progress.
 */
public interface SimpleInstallationListener {
	/**
	 * called when an installation/deinstallation has been started or a Package has been removed / added
	 * @param packageName name of the Package being Installed/Deinstalled/Removed/Added
	 * @param install true for installation/added; false for deinstall/removed
	 */
	public void onInstallationStatusChanged(String packageName, boolean install);
}
