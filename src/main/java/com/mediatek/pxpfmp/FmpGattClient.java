package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.mediatek.wearableProfiles.WearableClientProfile;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

import java.util.TreeSet;
import java.util.UUID;

/**
 * Lazily created singleton that writes the Alert Level characteristic of the remote Immediate
 * Alert service over bluetoothGatt.
 */
public class FmpGattClient extends WearableClientProfile {
    private static final String TAG = "FmpGattClient";

    private static FmpGattClient instance = null;
    boolean enabled = true;
    private int writeOffset = 0;
    BluetoothGattService immediateAlertService = null;
    BluetoothGatt bluetoothGatt = null;
    private WearableGattClientCallback profileCallback = null;

    private FmpGattClient() {
        profileCallback = new WearableGattClientCallback(this);
        TreeSet<UUID> uuids = new TreeSet<UUID>();
        uuids.add(BleGattUuid.Char.ALERT_LEVEL);
        WearableClientProfileManager.getWearableClientProfileManager().registerWearableClientProfile(profileCallback, null);
    }

    /**
     * Get static fmp GATT client
     * 
     * @return static fmp GATT client
     */
    public static FmpGattClient getInstance() {
        // Lazy creation is unsynchronized. The first call constructs the instance and registers
        // its profile callback.
        if (instance == null) {
            instance = new FmpGattClient();
        }
        return instance;
    }
   
    /**
     * In this action, it will alert a remote bt device.
     * 
     * @param pType
     *            kind of alert.
     */
    public void findTarget(int pType) {
        // Until bluetoothGatt is assigned, nothing is recorded or written.
        if (bluetoothGatt == null) {
            Log.e(TAG, "findTarget::mBluetoothGatt is null,return");
            return;
        }

        // The stored status is USING for both MILD and HIGH, and NORMAL for every other level. The
        // remote device still receives pType unchanged.
        if ((pType != BlePxpFmpConstants.FMP_LEVEL_HIGH) && (pType != BlePxpFmpConstants.FMP_LEVEL_MILD)) {
            PxpFmStatusRegister.getInstance().setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_NORMAL);
        } else {
            PxpFmStatusRegister.getInstance().setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_USING);
        }
        
        // pType is sent as one unsigned byte at writeOffset, which stays 0.
        PxpFmpGattUtils.setCharacteristicValues(bluetoothGatt, BleGattUuid.Service.IMMEDIATE_ALERT,
                BleGattUuid.Char.ALERT_LEVEL, pType, BluetoothGattCharacteristic.FORMAT_UINT8,
                writeOffset);
    }
}
