/*
 * Handles GATT client events for an FmpGattClient on the find-me side. Most callbacks only log,
 * and only while client.enabled is set. Connection changes keep client.bluetoothGatt current.
 * Service discovery and disconnects publish find-me status through PxpFmStatusRegister, which
 * calls its registered find-me listeners at once on this callback thread.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.mediatek.wearableProfiles.WearableClientProfile;

class WearableGattClientCallback extends WearableClientProfile {
    /**
     * Client whose enabled flag gates logging and whose bluetoothGatt and immediateAlertService
     * fields this callback sets.
     */
    final FmpGattClient client;

    WearableGattClientCallback(FmpGattClient paramFmpGattClient) {
        super();
        client = paramFmpGattClient;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Logging is the only effect of this callback and the similar ones below; enabled only
        // silences them.
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onCharacteristicChanged: ");
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onCharacteristicRead: ");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onCharacteristicWrite: ");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (client.enabled) {
            Log.d("[W-Client]WearableClientProfile", "onConnectionStateChange, status = " + status
                    + ", newState = " + newState);
        }

        // A connect counts only with status 0 (GATT_SUCCESS); a disconnect counts with any status,
        // as a lost link reports one. newState 2 is connected and 0 is disconnected; any other
        // state is ignored.
        if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
            if (BluetoothGatt.STATE_CONNECTED == newState) {
                // Stored on the client and cleared again when a disconnect arrives.
                client.bluetoothGatt = gatt;
                Log.i("[W-Client]WearableClientProfile", "connect success");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // A disconnect always reports find-me as disabled, whatever the last discovery
                // found.
                PxpFmStatusRegister.getInstance()
                        .setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_DISABLED);
                client.bluetoothGatt = null;
            } 
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onDescriptorRead:");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onDescriptorWrite: ");
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onReadRemoteRssi: ");
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onReliableWriteCompleted: ");
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (client.enabled)
            Log.d("[W-Client]WearableClientProfile", "onServicesDiscovered");
        
        // Runs even when client.enabled is false; only the log above depends on that flag. The
        // result is kept on the client and is null when the peer lacks the immediate alert
        // service.
        client.immediateAlertService = gatt.getService(BleGattUuid.Service.IMMEDIATE_ALERT);       
        // Each discovery overwrites the previous status: normal only when the peer offers
        // immediate alert, disabled otherwise.
        if (client.immediateAlertService == null) {
            PxpFmStatusRegister.getInstance()
                    .setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_DISABLED);
        } else {
            PxpFmStatusRegister.getInstance()
                    .setFindMeStatus(PxpFmStatusRegister.FIND_ME_STATUS_NORMAL);
        }
    }
}
