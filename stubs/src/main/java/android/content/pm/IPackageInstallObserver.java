/*
 * Stand-in for the hidden platform interface android.content.pm.IPackageInstallObserver, which
 * SDK 35 no longer has: oneway interface IPackageInstallObserver { void packageInstalled(in String
 * packageName, int returnCode); }. Only an app holding INSTALL_PACKAGES reaches it, by reflection.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {

	void packageInstalled(String packageName, int returnCode) throws RemoteException;

	/**
	 * Lacks the generated onTransact and asInterface, so incoming calls never reach
	 * packageInstalled.
	 */
	abstract class Stub extends Binder implements IPackageInstallObserver {
		private static final String DESCRIPTOR = "android.content.pm.IPackageInstallObserver";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
