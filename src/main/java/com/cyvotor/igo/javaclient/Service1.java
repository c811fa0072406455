/*
 * Defines a Binder IPC interface with one call, function1, laid out like an AIDL stub.
 * Stub.asInterface hands back the local object when caller and service share a process, and a
 * Proxy otherwise. The Proxy puts the string and the array length (-1 for null) into a Parcel and
 * transacts. Stub.onTransact reads the same layout, makes an empty array of that length, calls the
 * implementation, and writes the boolean result and then the array into the reply. The Proxy reads
 * them back in that order.
 */
package com.cyvotor.igo.javaclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface Service1 extends IInterface {
	public boolean function1(final String string, String[] values)
			throws RemoteException;

	abstract class Stub extends Binder implements Service1 {

		private static final String DESCRIPTOR = "com.cyvotor.igo.javaclient.Service1";

		static final int TRANSACTION_function1 = IBinder.FIRST_CALL_TRANSACTION;

		static public Service1 asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			// queryLocalInterface finds the object that the constructor attached only in the same
			// process, so local calls skip Parcel marshalling.
			IInterface iTmp = obj.queryLocalInterface(DESCRIPTOR);
			if (iTmp != null
					&& iTmp instanceof com.cyvotor.igo.javaclient.Service1) {
				return (com.cyvotor.igo.javaclient.Service1) iTmp;
			}
			return new Proxy(obj);
		}

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_function1:
				data.enforceInterface(DESCRIPTOR);
				String string = data.readString();
				// Only the length crosses, and -1 means null. For a length of 3, the
				// implementation gets a new array of three nulls to fill, so the array works as an
				// out parameter.
				int nSize = data.readInt();
				String[] values;
				if (nSize >= 0) {
					values = new String[nSize];
				} else {
					values = null;
				}

				boolean bResult = function1(string, values);

				reply.writeNoException();
				reply.writeInt(bResult ? 1 : 0);
				reply.writeStringArray(values);
				return true;

			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements Service1 {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public boolean function1(final String string, String[] values)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean bResult = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(string);
					if (values == null) {
						_data.writeInt(-1);
					} else {
						_data.writeInt(values.length);
					}

					mRemote.transact(TRANSACTION_function1, _data, _reply, 0);
					_reply.readException();
					bResult = (0 != _reply.readInt());
					// Copies the returned elements into the caller's own array, because the remote
					// side filled a separate copy.
					_reply.readStringArray(values);
				} finally {
					// Both Parcels are recycled even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return bResult;
			}
		}
	}
}
