package com.mediatek.camera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback given to IMtkCameraService.registerCallback. Stub codes are 1 onData, 2 onParams and 3
 * onComplete.
 */
interface ICameraClientCallback
extends IInterface
{
	void onComplete()
	throws RemoteException;

	void onData(byte data[])
	throws RemoteException;

	void onParams(byte data[])
	throws RemoteException;

	/**
	 * Receiving side of the callback. Codes must match the proxy's: 1 onData, 2 onParams, 3
	 * onComplete.
	 */
	public abstract class Stub extends Binder
		implements ICameraClientCallback
	{

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder in this process returns the local object directly, and
		 * any other binder is wrapped in a proxy.
		 */
		public static ICameraClientCallback asInterface(IBinder ibinder)
		{
			if(ibinder == null)
				return null;
			IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
			if(iinterface != null && (iinterface instanceof ICameraClientCallback))
				return (ICameraClientCallback)iinterface;
			else
				return new Proxy(ibinder);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
		{
			switch(code)
			{
			default:
				return super.onTransact(code, data, reply, flags);

			// Replies with the descriptor so callers can check which interface this is.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_onData:
				// Rejects a parcel written under another descriptor before any argument is read.
				data.enforceInterface(DESCRIPTOR);
				// The array is null when the sender wrote a null array.
				onData(data.createByteArray());
				reply.writeNoException();
				return true;

			case TRANSACTION_onParams:
				data.enforceInterface(DESCRIPTOR);
				onParams(data.createByteArray());
				reply.writeNoException();
				return true;

			case TRANSACTION_onComplete:
				data.enforceInterface(DESCRIPTOR);
				onComplete();
				reply.writeNoException();
				return true;
			}
		}

		static final int TRANSACTION_onData = 1;
		static final int TRANSACTION_onParams = 2;
		static final int TRANSACTION_onComplete = 3;
		private static final String DESCRIPTOR = "com.mediatek.camera.service.ICameraClientCallback";

		/**
		 * Calling side of the callback: each call writes the interface token and its arguments as the
		 * stub's onTransact reads them, transacts its code and reads the exception back.
		 */
		public static class Proxy
			implements ICameraClientCallback
		{

			private IBinder mRemote;

			Proxy(IBinder ibinder)
			{
				mRemote = ibinder;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			public void onData(byte data[])
				throws RemoteException
			{
				Parcel parcel = token();
				parcel.writeByteArray(data);
				transact(Stub.TRANSACTION_onData, parcel);
			}

			public void onParams(byte data[])
				throws RemoteException
			{
				Parcel parcel = token();
				parcel.writeByteArray(data);
				transact(Stub.TRANSACTION_onParams, parcel);
			}

			public void onComplete()
				throws RemoteException
			{
				transact(Stub.TRANSACTION_onComplete, token());
			}

			private static Parcel token()
			{
				Parcel parcel = Parcel.obtain();
				parcel.writeInterfaceToken(DESCRIPTOR);
				return parcel;
			}

			/**
			 * Sends the written parcel, reads the exception of the reply and recycles both.
			 */
			private void transact(int code, Parcel parcel)
				throws RemoteException
			{
				Parcel reply = Parcel.obtain();
				try
				{
					mRemote.transact(code, parcel, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					parcel.recycle();
				}
			}
		}
	}
}
