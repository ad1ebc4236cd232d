package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Synchronized singleton that forwards to the FMP client, the FMP server and the proximity
 * service.
 */
public class LocalBluetoothLEManager {
    private static final String TAG = "[refactorPxp][LocalBluetoothLEManager]";
    private static LocalBluetoothLEManager instance = null;
    private ProximityProfileService proximityService = null;
    private FmpGattClient fmpClient = null;
    private FmpGattServer fmpServer = null;
    private Context mContext;
    
    private LocalBluetoothLEManager(Context context) {
        mContext = context;
        // Below API 18 (JELLY_BEAN_MR2, the first level with BLE GATT APIs) nothing is created, so
        // all three fields stay null and every public method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "[construnctor] BT is on, call to init FWK");
            initFramework(mContext);
        }
    }
    
    /**
     * get instance
     * 
     * @param context Context
     * @return instance
     */
    public synchronized static LocalBluetoothLEManager getInstance(Context context) {
        // A null context yields null instead of an instance, so callers must check the result.
        if (context == null) {
            Log.d(TAG, "constructor, context is null!!");
            return null;
        }
        if (instance == null) {
            // The first non-null context is kept, and the singletons built in initFramework hold
            // it as well.
            instance = new LocalBluetoothLEManager(context);
        }
        return instance;
    }
    
    private void initFramework(Context context) {
        Log.d(TAG, "[initFwk] mIsFwkInited is false, do init action");
        fmpServer = FmpGattServer.getInstance(context);
        proximityService = ProximityProfileService.getDefault(context);
        fmpClient = FmpGattClient.getInstance();
    }

    /**
     * In this action, we will alert a remote BT-Device by sending an alert-level value to the remote device.
     * 
     * @param pType alert type
     */
    public void findTargetDevice(int pType) {
        if (fmpClient != null) {
            fmpClient.findTarget(pType);
        }
    }

    /**
     * @param btEnable whether Bluetooth is on
     */
    public void onBluetoothStatusChange(boolean btEnable) {
        // fmpServer is checked only to confirm initFramework ran. getInstance returns that same
        // singleton.
        if (btEnable) {
            //create GattServer
            if (fmpServer != null) {
                FmpGattServer.getInstance(mContext).openGattServer();
            }
        } else {
            //delete Gatt server
            if (fmpServer != null) {
                FmpGattServer.getInstance(mContext).closeGattServer();
            }
        }
    }
    
    /**
     * Stop remote PXP Alert
     * 
     * @param bluetoothDevice
     *            target PXP device
     */
    public final void stopRemotePxpAlert(BluetoothDevice bluetoothDevice) {
        // Writes alert level 0 through the FMP client's current GATT connection.
        if (proximityService != null) {
            proximityService.stopRemoteAlert();
        }
    }

    /**
     * Allows setting PXP parameters
     * 
     * @param alertEnable
     *            RSSI Alert function
     * @param rangeAlertEnable
     *            Distance Alert function
     * @param rangeAlertInOut
     *            Distance Alert Mode
     * @param rangeAlertThreshold
     *            Distance Alert Theshold
     * @param loss_repeat
     *            flag of repeat alert
     */
    public void updatePxpParams(boolean alertEnable, boolean rangeAlertEnable, int rangeAlertInOut, int rangeAlertThreshold, boolean loss_repeat) {
        Log.d(TAG, "updatePxpParams + alertEnable = " + alertEnable);
        // The parameters are stored only after initFramework has run on API 18 or later.
        if (proximityService != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                proximityService.setPxpParameters(alertEnable, rangeAlertEnable, rangeAlertInOut, rangeAlertThreshold, loss_repeat);
            }
        }
    }

}
