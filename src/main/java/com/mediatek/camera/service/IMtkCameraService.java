package com.mediatek.camera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Methods are numbered 1 to 9 in the stub in declaration order, from start to reset.
 */
interface IMtkCameraService
extends IInterface
{
    public abstract void start()
    throws RemoteException;

    public abstract void stop()
    throws RemoteException;

    public abstract void registerCallback(ICameraClientCallback icameraclientcallback)
    throws RemoteException;

    public abstract void unregisterCallback(ICameraClientCallback icameraclientcallback)
    throws RemoteException;

    public abstract void selectCamera(int i)
    throws RemoteException;

    public abstract void sendMessage(Message message)
    throws RemoteException;

    public abstract void release()
    throws RemoteException;

    public abstract String getStatus()
    throws RemoteException;

    public abstract void reset()
    throws RemoteException;

    /**
     * Server side of the camera service. Codes 1 to 9 follow the interface's declaration order, and
     * renumbering breaks proxies that use the current codes.
     */
    public abstract class Stub extends Binder
        implements IMtkCameraService
    {

        public Stub()
        {
            attachInterface(this, "com.mediatek.camera.service.IMtkCameraService");
        }

        /**
         * A null binder gives null. A binder in this process returns the local object, and any other
         * binder is wrapped in a proxy.
         */
        public static IMtkCameraService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            IInterface iinterface = ibinder.queryLocalInterface("com.mediatek.camera.service.IMtkCameraService");
            if(iinterface != null && (iinterface instanceof IMtkCameraService))
                return (IMtkCameraService)iinterface;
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
            // flag is never changed, so every handled code returns true. Unknown codes go to
            // Binder.onTransact.
            boolean flag = true;
            switch(i)
            {
            default:
                return super.onTransact(i, parcel, parcel1, j);

            // IBinder.INTERFACE_TRANSACTION answers with the descriptor only.
            case 1598968902: 
                parcel1.writeString("com.mediatek.camera.service.IMtkCameraService");
                return true;

            case 1:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                start();
                parcel1.writeNoException();
                return flag;

            case 2:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                stop();
                parcel1.writeNoException();
                return flag;

            case 3:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                // A null binder becomes a null callback and is passed to registerCallback as is.
                IBinder ibinder6 = parcel.readStrongBinder();
                ICameraClientCallback icameraclientcallback1 = ICameraClientCallback.Stub.asInterface(ibinder6);
                registerCallback(icameraclientcallback1);
                parcel1.writeNoException();
                return flag;

            case 4:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                IBinder ibinder5 = parcel.readStrongBinder();
                ICameraClientCallback icameraclientcallback = ICameraClientCallback.Stub.asInterface(ibinder5);
                unregisterCallback(icameraclientcallback);
                parcel1.writeNoException();
                return flag;

            case 5:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                int l = parcel.readInt();
                selectCamera(l);
                parcel1.writeNoException();
                return flag;

            case 6:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                Message message;
                // An int marker precedes the Message: 0 means null, anything else means a parcelled
                // Message follows. The sender must write the same marker.
                if(0 != parcel.readInt())
                    message = (Message)Message.CREATOR.createFromParcel(parcel);
                else
                    message = null;
                sendMessage(message);
                parcel1.writeNoException();
                return flag;

            case 7:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                release();
                parcel1.writeNoException();
                return flag;

            case 8:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                String s = getStatus();
                // The exception status is written before the result string, the order in which the
                // reply is read.
                parcel1.writeNoException();
                parcel1.writeString(s);
                return flag;

            case 9:
                parcel.enforceInterface("com.mediatek.camera.service.IMtkCameraService");
                // Code 9 is the only case that leaves the switch. It falls through to the reset() call
                // below.
                break;
            }
            // Reached only for code 9.
            reset();
            parcel1.writeNoException();
            return flag;
        }

        static final int TRANSACTION_start = 1;
        static final int TRANSACTION_stop = 2;
        static final int TRANSACTION_registerCallback = 3;
        static final int TRANSACTION_unregisterCallback = 4;
        static final int TRANSACTION_selectCamera = 5;
        static final int TRANSACTION_sendMessage = 6;
        static final int TRANSACTION_release = 7;
        static final int TRANSACTION_getStatus = 8;
        static final int TRANSACTION_reset = 9;
        private static final String DESCRIPTOR = "com.mediatek.camera.service.IMtkCameraService";

        /**
         * Calling side of the camera service: each call writes the interface token and its arguments as
         * the stub's onTransact reads them, transacts its code and reads the exception back.
         */
        public static class Proxy
            implements IMtkCameraService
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

            public void start()
                throws RemoteException
            {
                transact(Stub.TRANSACTION_start, token());
            }

            public void stop()
                throws RemoteException
            {
                transact(Stub.TRANSACTION_stop, token());
            }

            public void registerCallback(ICameraClientCallback icameraclientcallback)
                throws RemoteException
            {
                transact(Stub.TRANSACTION_registerCallback, callbackParcel(icameraclientcallback));
            }

            public void unregisterCallback(ICameraClientCallback icameraclientcallback)
                throws RemoteException
            {
                transact(Stub.TRANSACTION_unregisterCallback, callbackParcel(icameraclientcallback));
            }

            public void selectCamera(int i)
                throws RemoteException
            {
                Parcel parcel = token();
                parcel.writeInt(i);
                transact(Stub.TRANSACTION_selectCamera, parcel);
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
                transact(Stub.TRANSACTION_sendMessage, parcel);
            }

            public void release()
                throws RemoteException
            {
                transact(Stub.TRANSACTION_release, token());
            }

            public String getStatus()
                throws RemoteException
            {
                Parcel parcel = token();
                Parcel parcel1 = Parcel.obtain();
                try
                {
                    mRemote.transact(Stub.TRANSACTION_getStatus, parcel, parcel1, 0);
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
                transact(Stub.TRANSACTION_reset, token());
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
    }
}
