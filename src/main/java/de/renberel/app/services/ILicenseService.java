/*
 * Declares the two binder calls of the licence service and carries both sides of the exchange.
 * Stub is the service side: a subclass implements the two methods, attachInterface registers it
 * under DESCRIPTOR, and onTransact unpacks each incoming Parcel and calls the matching method. A
 * client passes the IBinder it got on binding to asInterface, which returns the object itself
 * within the same process and otherwise wraps it in Proxy. Proxy packs the arguments into a Parcel
 * and blocks on transact. Both sides must agree on the transaction codes and on the order of the
 * arguments.
 */
package de.renberel.app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The licence check that other apps bind, written as the AIDL compiler would give it for
 * interface ILicenseService { void authenticate(String e, String p, boolean s);
 * String isLicensed(String k, String pname, boolean force); }.
 */
public interface ILicenseService extends IInterface {

	void authenticate(String emailAddress, String password, boolean storePassword) throws RemoteException;

	String isLicensed(String publicKey, String pname, boolean force) throws RemoteException;

	abstract class Stub extends Binder implements ILicenseService {
		private static final String DESCRIPTOR = "de.renberel.app.services.ILicenseService";
		/**
		 * Codes counted from FIRST_CALL_TRANSACTION in declaration order; Proxy sends and
		 * onTransact dispatches on these same values.
		 */
		static final int TRANSACTION_authenticate = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_isLicensed = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ILicenseService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// queryLocalInterface finds the registered object only in the same process, so local
			// callers skip parceling entirely.
			final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof ILicenseService ? (ILicenseService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_authenticate:
				// enforceInterface throws SecurityException when the token Proxy wrote does not
				// match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				// Arguments are read in the order Proxy wrote them, with the boolean sent as an
				// int, where any nonzero value means true.
				authenticate(data.readString(), data.readString(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_isLicensed:
				data.enforceInterface(DESCRIPTOR);
				final String result = isLicensed(data.readString(), data.readString(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeString(result);
				return true;
			default:
				// Unknown codes fall through to Binder's own handling, which covers the
				// framework's standard transactions.
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements ILicenseService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void authenticate(String emailAddress, String password, boolean storePassword) throws RemoteException {
				// Parcels come from a pool and are returned by recycle in finally, even when
				// transact throws.
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(emailAddress);
					data.writeString(password);
					data.writeInt(storePassword ? 1 : 0);
					mRemote.transact(TRANSACTION_authenticate, data, reply, 0);
					// readException rethrows any exception the service reported before its result
					// is read.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String isLicensed(String publicKey, String pname, boolean force) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(publicKey);
					data.writeString(pname);
					data.writeInt(force ? 1 : 0);
					mRemote.transact(TRANSACTION_isLicensed, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
