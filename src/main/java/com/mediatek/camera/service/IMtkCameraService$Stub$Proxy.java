package com.mediatek.camera.service;

import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calling side of the camera service: each call writes the interface token and its arguments as
 * the stub's onTransact reads them, transacts its code and reads the exception back.
 */
public class IMtkCameraService$Stub$Proxy
    implements IMtkCameraService
{

    private IBinder mRemote;

    IMtkCameraService$Stub$Proxy(IBinder ibinder)
    {
        mRemote = ibinder;
    }

    public IBinder asBinder()
    {
        return mRemote;
    }

    public void start()
        throws RemoteException
    {
        transact(IMtkCameraService$Stub.TRANSACTION_start, token());
    }

    public void stop()
        throws RemoteException
    {
        transact(IMtkCameraService$Stub.TRANSACTION_stop, token());
    }

    public void registerCallback(ICameraClientCallback icameraclientcallback)
        throws RemoteException
    {
        transact(IMtkCameraService$Stub.TRANSACTION_registerCallback, callbackParcel(icameraclientcallback));
    }

    public void unregisterCallback(ICameraClientCallback icameraclientcallback)
        throws RemoteException
    {
        transact(IMtkCameraService$Stub.TRANSACTION_unregisterCallback, callbackParcel(icameraclientcallback));
    }

    public void selectCamera(int i)
        throws RemoteException
    {
        Parcel parcel = token();
        parcel.writeInt(i);
        transact(IMtkCameraService$Stub.TRANSACTION_selectCamera, parcel);
    }

    public void sendMessage(Message message)
        throws RemoteException
    {
        Parcel parcel = token();
        // The marker the stub reads first: 0 for null, 1 when a Message follows.
        if(message != null)
        {
            parcel.writeInt(1);
            message.writeToParcel(parcel, 0);
        } else
        {
            parcel.writeInt(0);
        }
        transact(IMtkCameraService$Stub.TRANSACTION_sendMessage, parcel);
    }

    public void release()
        throws RemoteException
    {
        transact(IMtkCameraService$Stub.TRANSACTION_release, token());
    }

    public String getStatus()
        throws RemoteException
    {
        Parcel parcel = token();
        Parcel parcel1 = Parcel.obtain();
        try
        {
            mRemote.transact(IMtkCameraService$Stub.TRANSACTION_getStatus, parcel, parcel1, 0);
            parcel1.readException();
            return parcel1.readString();
        }
        finally
        {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    public void reset()
        throws RemoteException
    {
        transact(IMtkCameraService$Stub.TRANSACTION_reset, token());
    }

    private static Parcel token()
    {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(DESCRIPTOR);
        return parcel;
    }

    private static Parcel callbackParcel(ICameraClientCallback icameraclientcallback)
    {
        Parcel parcel = token();
        parcel.writeStrongBinder(icameraclientcallback != null ? icameraclientcallback.asBinder() : null);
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

    private static final String DESCRIPTOR = "com.mediatek.camera.service.IMtkCameraService";
}
