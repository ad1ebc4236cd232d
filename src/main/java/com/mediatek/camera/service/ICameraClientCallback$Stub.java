package com.mediatek.camera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of the callback. Codes must match the proxy's: 1 onData, 2 onParams, 3
 * onComplete.
 */
public abstract class ICameraClientCallback$Stub extends Binder
    implements ICameraClientCallback
{

    public ICameraClientCallback$Stub()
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
            return new ICameraClientCallback$Stub$Proxy(ibinder);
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
}
