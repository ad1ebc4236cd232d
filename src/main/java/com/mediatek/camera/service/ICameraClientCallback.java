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

	void onData(byte abyte0[])
	throws RemoteException;

	void onParams(byte abyte0[])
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
			attachInterface(this, "com.mediatek.camera.service.ICameraClientCallback");
		}

		/**
		 * A null binder gives null. A binder in this process returns the local object directly, and
		 * any other binder is wrapped in a proxy.
		 */
		public static ICameraClientCallback asInterface(IBinder ibinder)
		{
			if(ibinder == null)
				return null;
			IInterface iinterface = ibinder.queryLocalInterface("com.mediatek.camera.service.ICameraClientCallback");
			if(iinterface != null && (iinterface instanceof ICameraClientCallback))
				return (ICameraClientCallback)iinterface;
			else
				return new Proxy(ibinder);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int i, Parcel parcel, Parcel parcel1, int j)
			throws RemoteException
		{
			switch(i)
			{
			default:
				return super.onTransact(i, parcel, parcel1, j);

			// IBinder.INTERFACE_TRANSACTION replies with the descriptor so callers can check which
			// interface this is.
			case 1598968902: 
				parcel1.writeString("com.mediatek.camera.service.ICameraClientCallback");
				return true;

			case 1:
				// Rejects a parcel written under another descriptor before any argument is read.
				parcel.enforceInterface("com.mediatek.camera.service.ICameraClientCallback");
				// This is null when the sender wrote a null array.
				byte abyte1[] = parcel.createByteArray();
				onData(abyte1);
				parcel1.writeNoException();
				return true;

			case 2:
				parcel.enforceInterface("com.mediatek.camera.service.ICameraClientCallback");
				byte abyte0[] = parcel.createByteArray();
				onParams(abyte0);
				parcel1.writeNoException();
				return true;

			case 3:
				parcel.enforceInterface("com.mediatek.camera.service.ICameraClientCallback");
				onComplete();
				parcel1.writeNoException();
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

			public void onData(byte abyte0[])
				throws RemoteException
			{
				Parcel parcel = token();
				parcel.writeByteArray(abyte0);
				transact(Stub.TRANSACTION_onData, parcel);
			}

			public void onParams(byte abyte0[])
				throws RemoteException
			{
				Parcel parcel = token();
				parcel.writeByteArray(abyte0);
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
				Parcel parcel1 = Parcel.obtain();
				try
				{
					mRemote.transact(code, parcel, parcel1, 0);
					parcel1.readException();
				}
				finally
				{
					parcel1.recycle();
					parcel.recycle();
				}
			}

			private static final String DESCRIPTOR = "com.mediatek.camera.service.ICameraClientCallback";
		}
	}
}
