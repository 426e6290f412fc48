/*
 * Declares the signed licence service's two binder calls, with Stub as the service side and Proxy
 * as the client side. A subclass of Stub implements the methods; attachInterface registers it
 * under DESCRIPTOR, and onTransact unpacks each Parcel and dispatches by code. asInterface turns a
 * bound IBinder into the object itself within the same process, or a Proxy that parcels the
 * arguments and blocks on transact. The SignedResponse result crosses as a presence flag followed
 * by the object's own parcel form, so a null result survives the trip. Both sides must keep the
 * same codes and the same argument order.
 */
package de.renberel.app.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The signed licence check that other apps bind, written as the AIDL compiler would give it for
 * interface ISignedLicenseService { void authenticate(String e, String p, boolean permanently);
 * SignedResponse isLicensed(String k, String pname, int salt, boolean debug); }.
 */
public interface ISignedLicenseService extends IInterface {

	void authenticate(String email, String password, boolean permanently) throws RemoteException;

	SignedResponse isLicensed(String publicKey, String pname, int salt, boolean debug) throws RemoteException;

	abstract class Stub extends Binder implements ISignedLicenseService {
		private static final String DESCRIPTOR = "de.renberel.app.services.ISignedLicenseService";
		/**
		 * Codes counted from FIRST_CALL_TRANSACTION in declaration order; Proxy sends and
		 * onTransact dispatches on these same values.
		 */
		static final int TRANSACTION_authenticate = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_isLicensed = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISignedLicenseService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// queryLocalInterface finds the registered object only in the same process, so local
			// callers bypass parceling.
			final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof ISignedLicenseService ? (ISignedLicenseService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_authenticate:
				// enforceInterface throws SecurityException when the caller's token does not match
				// DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				authenticate(data.readString(), data.readString(), data.readInt() != 0);
				reply.writeNoException();
				return true;
			case TRANSACTION_isLicensed:
				data.enforceInterface(DESCRIPTOR);
				// The key, the package name, salt as a plain int, and then the debug flag as an
				// int are read in exactly the order Proxy wrote them.
				final SignedResponse result = isLicensed(data.readString(), data.readString(), data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				// A 1 followed by the object's parcel form marks a result and a lone 0 marks null;
				// Proxy reads the same flag before calling CREATOR.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			default:
				// Unknown codes fall through to Binder's own handling, which covers the
				// framework's standard transactions.
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements ISignedLicenseService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void authenticate(String email, String password, boolean permanently) throws RemoteException {
				// Parcels come from a pool and are returned by recycle in finally, even when
				// transact throws.
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(email);
					data.writeString(password);
					data.writeInt(permanently ? 1 : 0);
					mRemote.transact(TRANSACTION_authenticate, data, reply, 0);
					// readException rethrows any exception the service reported.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public SignedResponse isLicensed(String publicKey, String pname, int salt, boolean debug) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(publicKey);
					data.writeString(pname);
					data.writeInt(salt);
					data.writeInt(debug ? 1 : 0);
					mRemote.transact(TRANSACTION_isLicensed, data, reply, 0);
					reply.readException();
					// Reads the presence flag that onTransact wrote, so a 0 yields null without
					// touching CREATOR.
					return reply.readInt() != 0 ? SignedResponse.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
