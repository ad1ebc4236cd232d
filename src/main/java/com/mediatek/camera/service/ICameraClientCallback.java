package com.mediatek.camera.service;

import android.os.IInterface;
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
}
