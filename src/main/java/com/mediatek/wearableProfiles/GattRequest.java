/*
 * Wraps one GATT read or write of a single characteristic so it can be held and run later;
 * executeRequest picks the BluetoothGatt call from the stored action code.
 */
package com.mediatek.wearableProfiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class GattRequest {
    private static final String TAG = "[wearable]GattRequest";
    public static final int ACTION_READ = 1;
    public static final int ACTION_WRITE = 2;
    
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private int action;
    public GattRequest(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int action) {
        this.action = action;
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
    
    /**
     * Returns whether the Bluetooth stack took the request: one it refused gets no callback.
     */
    public boolean executeRequest() {
        Log.d(TAG, "excuteRequest(), action: " + this.action);
        if (this.action == GattRequest.ACTION_READ) {
            return gatt.readCharacteristic(this.characteristic);
        } else if (this.action == GattRequest.ACTION_WRITE) {
            return gatt.writeCharacteristic(this.characteristic);
        }
        // An action other than ACTION_READ or ACTION_WRITE is refused here without reaching the
        // Bluetooth stack.
        return false;
    }
}
