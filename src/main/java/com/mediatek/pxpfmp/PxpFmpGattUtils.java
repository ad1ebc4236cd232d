/*
 * Static helpers that find a characteristic on a connected BluetoothGatt by service and
 * characteristic UUID, then read it or write a new value through the shared GattRequestManager. A
 * failed lookup is logged and ends the call quietly, so callers get no signal that nothing was
 * sent.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.mediatek.wearableProfiles.GattRequestManager;

import java.util.UUID;

class PxpFmpGattUtils {

    private static final String TAG = "[BLE]PxpFmpUtils";

    /**
     * Find a characteristic.
     * @param gatt            gatt info 
     * @param targetService   service 
     * @param targetCharacter character
     */
    public static final BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt,
            UUID targetService, UUID targetCharacter) {
        // Returns null for any null argument, for a service the peer lacks, or for a
        // characteristic missing from that service; each case logs its own message.
        BluetoothGattCharacteristic characteristic = null;
        if (gatt == null || targetService == null || targetCharacter == null) {
            Log.e(TAG, "findCharacteristic, error param, gatt = " + gatt 
                    + ", targetService = " + targetService
                            + ", targetCharacter = " + targetCharacter);
            return  characteristic;
        }

        BluetoothGattService service = gatt.getService(targetService);
        if (service != null) {
            characteristic = service.getCharacteristic(targetCharacter);
            if (characteristic == null) {
                Log.e(TAG, "findCharacteristic, find characteristic = null");
            }
        } else {
            Log.e(TAG, "findCharacteristic, find service = null");
        }

        return characteristic;
    }

    /**
     * Set a characteristic.
     * @param gatt            gatt info 
     * @param targetService   service 
     * @param targetCharacter characteristic
     * @param value           value
     * @param formatType      type
     * @param offset          offset
     */
    public static final void setCharacteristicValues(BluetoothGatt gatt, UUID targetService, 
            UUID targetCharacter, int value, int formatType, int offset) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, targetService, targetCharacter);
        
        if (gatt == null || characteristic == null) {
            return;
        } else {
            // Android's characteristic write sends the value held on the object, so the value is
            // set first. Example: value 1 with FORMAT_UINT8 and offset 0 puts 1 in byte 0.
            characteristic.setValue(value, formatType, offset);
            GattRequestManager.getInstance().writeCharacteristic(gatt,  characteristic);
        }

    }

    /**
     * Set a characteristic.
     * @param gatt            gatt info 
     * @param targetService   service 
     * @param targetCharacter character
     * @param bytes           byte
     */
    public static final void setCharacteristicBytes(BluetoothGatt gatt, 
            UUID targetService, UUID targetCharacter, byte[] bytes) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, targetService, targetCharacter);
        
        if (gatt == null || characteristic == null) {
            return;
        } else {
            // Replaces the whole stored value with bytes before the write is queued.
            characteristic.setValue(bytes);
            GattRequestManager.getInstance().writeCharacteristic(gatt,  characteristic);
        }

    }
    
    /**
     * Read a characteristic.
     * @param gatt            gatt info 
     * @param targetService   service 
     * @param targetCharacter characteristic
     */
    public static final void readCharacteristic(BluetoothGatt gatt, UUID targetService,
            UUID targetCharacter) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt,
                targetService, targetCharacter);
        // Requests a read only when the lookup succeeded; the result comes back later through the
        // client callback's onCharacteristicRead.
        if (gatt != null && characteristic != null) {
            GattRequestManager.getInstance().readCharacteristic(gatt, characteristic);
        }
    }

}
