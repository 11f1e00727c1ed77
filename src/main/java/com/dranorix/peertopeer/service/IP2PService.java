/*
 * Defines a Binder interface for a peer-to-peer engine service, with a Stub that runs in the
 * serving process and a Proxy used by clients. A Proxy method writes the interface token and
 * arguments into a Parcel and sends a numbered transaction. Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the real implementation and writes the result back.
 * asInterface returns the local object when caller and service share a process and a Proxy
 * otherwise.
 */
package com.dranorix.peertopeer.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IP2PService extends IInterface {
	void setLibraryFolder(String aPath) throws RemoteException;

	public boolean start(String url) throws RemoteException;

	public String getPlayUrl(String url) throws RemoteException;

	public void stop(String url) throws RemoteException;

	public String reserved(int actionId, String args, String arg2)
			throws RemoteException;

	public abstract static class Stub extends Binder implements IP2PService {
		/**
		 * Token both sides write and check; if it does not match, enforceInterface throws
		 * SecurityException.
		 */
		private static final String DESCRIPTOR = "com.dranorix.peertopeer.service.IP2PService";
		/**
		 * Codes shared by Stub and Proxy; the code sent selects the onTransact case, so both sides
		 * must use the same numbers.
		 */
		static final int TRANSACTION_setupLibFolder = 1;
		static final int TRANSACTION_start = 2;
		static final int TRANSACTION_getPlayUrl = 3;
		static final int TRANSACTION_stop = 4;
		static final int TRANSACTION_reserved = 5;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IP2PService asInterface(IBinder obj) {
			if ((obj == null))
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IP2PService)))
				return ((IP2PService) iin);
			return (new Proxy(obj));
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// The framework's descriptor query, answered with the descriptor string alone.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setupLibFolder:
				data.enforceInterface(DESCRIPTOR);
				String aPath = data.readString();
				this.setLibraryFolder(aPath);
				// writeNoException comes before any result so the Proxy's readException finds the
				// status header first.
				reply.writeNoException();
				return true;
			case TRANSACTION_start: {
				data.enforceInterface(DESCRIPTOR);
				String _urlStr = data.readString();
				boolean _res = this.start(_urlStr);
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0; the Proxy treats any non-zero value as
				// true.
				reply.writeInt((_res ? 1 : 0));
				return true;
			}
			case TRANSACTION_getPlayUrl: {
				data.enforceInterface(DESCRIPTOR);
				String _urlStr = data.readString();
				String _res = this.getPlayUrl(_urlStr);
				reply.writeNoException();
				reply.writeString(_res);
				return true;
			}
			case TRANSACTION_stop: {
				data.enforceInterface(DESCRIPTOR);
				String _urlStr = data.readString();
				this.stop(_urlStr);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_reserved: {
				data.enforceInterface(DESCRIPTOR);
				int _id = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				String _res = this.reserved(_id, _arg1, _arg2);
				reply.writeNoException();
				reply.writeString(_res);
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IP2PService {
			/**
			 * Remote binder that every call is sent through.
			 */
			private IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}
			
			@Override
			public void setLibraryFolder(String aPath) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(aPath);
					// Flags 0 makes this a blocking call that waits for the reply.
					mRemote.transact(Stub.TRANSACTION_setupLibFolder, _data,
							_reply, 0);
					// Rethrows an exception the service wrote into the reply, before any result is
					// read.
					_reply.readException();
				} finally {
					// Both Parcels go back to the pool even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean start(String url) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public String getPlayUrl(String url) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					mRemote.transact(Stub.TRANSACTION_getPlayUrl, _data,
							_reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			public void stop(String url) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String reserved(int actionId, String args, String arg2)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written in the order onTransact reads them: the int, then the two strings.
					_data.writeInt(actionId);
					_data.writeString(args);
					_data.writeString(arg2);
					mRemote.transact(Stub.TRANSACTION_reserved, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		};
	};
}
