package com.mediatek.camera.service;

import android.os.IInterface;
import android.os.Message;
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
}
