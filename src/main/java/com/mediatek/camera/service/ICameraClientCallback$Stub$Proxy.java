package com.mediatek.camera.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of the callback: each call writes the interface token and its arguments as the
 * stub's onTransact reads them, transacts its code and reads the exception back.
 */
public class ICameraClientCallback$Stub$Proxy
    implements ICameraClientCallback
{

    private IBinder mRemote;

    ICameraClientCallback$Stub$Proxy(IBinder ibinder)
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
        transact(ICameraClientCallback$Stub.TRANSACTION_onData, parcel);
    }

    public void onParams(byte abyte0[])
        throws RemoteException
    {
        Parcel parcel = token();
        parcel.writeByteArray(abyte0);
        transact(ICameraClientCallback$Stub.TRANSACTION_onParams, parcel);
    }

    public void onComplete()
        throws RemoteException
    {
        transact(ICameraClientCallback$Stub.TRANSACTION_onComplete, token());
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
