/*
 * Defines a binder interface for a camera service with start, stop, camera selection, message
 * passing, status and reset calls, plus registration of ICameraClientCallback objects. Stub is the
 * receiving side: onTransact reads each call's arguments from the Parcel, calls the matching
 * abstract method and writes the reply. Proxy is the calling side and writes arguments in the
 * order the stub reads them, keyed by the TRANSACTION_ codes both sides share. asInterface decides
 * which one a caller gets: the local object itself in the same process, or a Proxy around a remote
 * binder.
 */
package com.mediatek.camera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

interface IMtkCameraService
extends IInterface
{
    /**
     * Each method below is one transaction: Proxy sends it with its TRANSACTION_ code, and
     * Stub.onTransact calls the server's implementation of it.
     */
    public abstract void start()
    throws RemoteException;

    public abstract void stop()
    throws RemoteException;

    public abstract void registerCallback(ICameraClientCallback callback)
    throws RemoteException;

    public abstract void unregisterCallback(ICameraClientCallback callback)
    throws RemoteException;

    public abstract void selectCamera(int cameraId)
    throws RemoteException;

    public abstract void sendMessage(Message message)
    throws RemoteException;

    public abstract void release()
    throws RemoteException;

    public abstract String getStatus()
    throws RemoteException;

    public abstract void reset()
    throws RemoteException;

    public abstract class Stub extends Binder
        implements IMtkCameraService
    {

        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface in the same process returns the object directly and calls skip
            // parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMtkCameraService asInterface(IBinder ibinder)
        {
            if(ibinder == null)
                return null;
            // A non-null result means the binder lives in this process. A binder from another
            // process gives null, which leads to a Proxy.
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if(iinterface != null && (iinterface instanceof IMtkCameraService))
                return (IMtkCameraService)iinterface;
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
            // Every handled code returns true. Unknown codes go to Binder.onTransact.
            switch(code)
            {
            default:
                return super.onTransact(code, data, reply, flags);

            // Answers with the descriptor only.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_start:
                // enforceInterface checks that the parcel starts with the token written by
                // Proxy.token(). It throws SecurityException when it does not, before any argument
                // is read.
                data.enforceInterface(DESCRIPTOR);
                start();
                reply.writeNoException();
                return true;

            case TRANSACTION_stop:
                data.enforceInterface(DESCRIPTOR);
                stop();
                reply.writeNoException();
                return true;

            case TRANSACTION_registerCallback:
                data.enforceInterface(DESCRIPTOR);
                // The binder read here is wrapped through ICameraClientCallback.Stub.asInterface.
                // A caller in another process yields a callback Proxy whose calls go back over
                // binder, and a null binder yields a null callback.
                registerCallback(ICameraClientCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;

            case TRANSACTION_unregisterCallback:
                data.enforceInterface(DESCRIPTOR);
                unregisterCallback(ICameraClientCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;

            case TRANSACTION_selectCamera:
                data.enforceInterface(DESCRIPTOR);
                // Reads the int written by Proxy.selectCamera; the value is passed on unchecked.
                selectCamera(data.readInt());
                reply.writeNoException();
                return true;

            case TRANSACTION_sendMessage:
                data.enforceInterface(DESCRIPTOR);
                Message message;
                // The leading int is the null marker written by Proxy.sendMessage: 0 gives a null
                // Message, and any other value means a Message parcel follows.
                if(0 != data.readInt())
                    message = Message.CREATOR.createFromParcel(data);
                else
                    message = null;
                sendMessage(message);
                reply.writeNoException();
                return true;

            case TRANSACTION_release:
                data.enforceInterface(DESCRIPTOR);
                release();
                reply.writeNoException();
                return true;

            case TRANSACTION_getStatus:
                data.enforceInterface(DESCRIPTOR);
                String status = getStatus();
                // The exception header goes before the string because Proxy.getStatus calls
                // readException first and readString after.
                reply.writeNoException();
                reply.writeString(status);
                return true;

            case TRANSACTION_reset:
                data.enforceInterface(DESCRIPTOR);
                // Reset is the only case that leaves the switch. It falls through to the reset()
                // call below.
                break;
            }
            // Reached only for reset.
            reset();
            reply.writeNoException();
            return true;
        }

        /**
         * Proxy and Stub both take their codes from these constants. Each value must be distinct
         * and identical on the calling and receiving side for a call to reach the right case.
         */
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

            /**
             * Binder of the remote service; every call transacts on it, and asBinder hands it
             * back.
             */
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

            public void registerCallback(ICameraClientCallback callback)
                throws RemoteException
            {
                transact(Stub.TRANSACTION_registerCallback, callbackParcel(callback));
            }

            public void unregisterCallback(ICameraClientCallback callback)
                throws RemoteException
            {
                transact(Stub.TRANSACTION_unregisterCallback, callbackParcel(callback));
            }

            public void selectCamera(int cameraId)
                throws RemoteException
            {
                Parcel parcel = token();
                parcel.writeInt(cameraId);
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
                    // writeToParcel with flags 0 writes the Message in the layout that
                    // Message.CREATOR.createFromParcel reads on the stub side.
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
                // Does not use the transact helper because the status string must be read from the
                // reply before the reply is recycled.
                Parcel parcel = token();
                Parcel reply = Parcel.obtain();
                try
                {
                    mRemote.transact(Stub.TRANSACTION_getStatus, parcel, reply, 0);
                    reply.readException();
                    return reply.readString();
                }
                finally
                {
                    reply.recycle();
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

            private static Parcel callbackParcel(ICameraClientCallback callback)
            {
                // A null callback is written as a null binder, which the stub turns back into a
                // null callback.
                Parcel parcel = token();
                parcel.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return parcel;
            }

            /**
             * Sends the written parcel, reads the exception of the reply and recycles both.
             */
            private void transact(int code, Parcel parcel)
                throws RemoteException
            {
                // Flag 0 makes the call synchronous, so mRemote.transact blocks until the remote
                // onTransact returns. readException then rethrows an exception the remote wrote
                // into the reply, and the finally block runs even when that happens.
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
