/*
 * Callbacks for each stage of one app's download and install, from preparation through download
 * progress to completion, cancellation or an error message.
 */
package de.renberel.app.interfaces;

import de.renberel.app.vo.AppVO;

public interface InstallationListener {
	public void onPrepare(AppVO app);
	public void onStartDownload(AppVO app);
	public void onDownloadProgress(AppVO app, long bytesDownloaded);
	public void onDownloadFinished(AppVO app);
	public void onInstallViaPackageInstaller(AppVO app);
	public void onInstalling(AppVO app);
	public void onInstallComplete(AppVO app);
	public void onCanceled(AppVO app);
	public void onError(AppVO app, String message);
}
