/*
 * Serves GATT requests from remote devices for an FmpGattServer. Reads of a characteristic or
 * descriptor return its stored value from the requested offset. Writes splice the received bytes
 * into the stored value at that offset. After a normal characteristic write, the first byte is
 * read as an unsigned alert level and passed to the server's alerter. Each response goes through
 * server.gattServer and is skipped while that field is null. A successfully added service marks
 * the find-me service as available through FmServiceStatusChangeReceiver.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.Arrays;

class GattServerCallback extends
        android.bluetooth.BluetoothGattServerCallback {
    /**
     * Owner whose gattServer sends every response and whose alerter receives alert levels; both
     * are read on each callback, not cached here.
     */
    final FmpGattServer server;

    GattServerCallback(FmpGattServer paramFmpGattServer) {
        super();
        server = paramFmpGattServer;
    }

    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattCharacteristic characteristic) {
        byte[] arrayOfByte = characteristic.getValue();
        Log.d("FmpGattServer", ("onCharacteristicReadRequest - incoming request: " + device.getName()));
        Log.d("FmpGattServer", ("onCharacteristicReadRequest -        requestId: " + requestId));
        Log.d("FmpGattServer", ("onCharacteristicReadRequest -           offset: " + offset));
        Log.d("FmpGattServer", ("onCharacteristicReadRequest -             uuid: "
                + characteristic.getUuid().toString()));
        // Offsets from 0 up to the value length are accepted, and an offset equal to the length
        // gives an empty payload. Example: a 3-byte value read at offset 1 returns bytes 1 and 2.
        if (offset < 0 || offset > arrayOfByte.length) {
            Log.e("FmpGattServer", ("onCharacteristicReadRequest - invalid offset: " + offset));
            if (server.gattServer != null) {
                server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET,
                        offset, null);
            }
            return;
        }
        if (server.gattServer != null) {
            server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, Arrays.copyOfRange(arrayOfByte, offset, arrayOfByte.length));
        }
    }

    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite,
            boolean responseNeeded, int offset, byte[] paramValue) {
        byte[] oldValue = characteristic.getValue();
        Log.d("FmpGattServer", ("onCharacteristicWriteRequest - offset:" 
                                + offset + " value.length:" + paramValue.length 
                                + " preparedWrite:" + preparedWrite 
                                + " responseNeeded:" + responseNeeded));
        // A characteristic with no stored value counts as length 0, so only offset 0 is accepted
        // for it.
        int oldLength = (oldValue == null) ? 0 : oldValue.length;
        if (offset < 0 || offset > oldLength) {
            Log.e("FmpGattServer", ("onCharacteristicWriteRequest - invalid offset: " + offset));
            if (responseNeeded && server.gattServer != null) {
                server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET,
                        offset, null);
            }
            return;
        }
        byte newValue[];
        // Either way the new value is exactly offset plus payload length bytes. When it grows, the
        // whole old value is copied and then overwritten from the offset. Example: old {a,b},
        // offset 1, payload {x,y,z} gives {a,x,y,z}.
        if (oldValue == null || oldValue.length < paramValue.length + offset) {
            newValue = new byte[paramValue.length + offset];
            if (oldValue != null)
                System.arraycopy(oldValue, 0, newValue, 0, oldValue.length);
            System.arraycopy(paramValue, 0, newValue, offset, paramValue.length);
        } else {
            // When the old value is longer, only its first offset bytes are kept and any bytes
            // past the written range are dropped. Example: old {a,b,c,d}, offset 1, payload {x}
            // gives {a,x}.
            newValue = new byte[paramValue.length + offset];
            System.arraycopy(oldValue, 0, newValue, 0, offset);
            System.arraycopy(paramValue, 0, newValue, offset, paramValue.length);
        }
        
        Log.v("FmpGattServer", ("onCharacteristicWriteRequest- preparedWrite:" + preparedWrite));
        // A prepared write only logs: newValue is not stored and no alert is raised, and
        // onExecuteWrite below also only logs.
        if (preparedWrite) {
            Log.v("FmpGattServer", "onCharacteristicWriteRequest - preparedWrite write\n");
        } else {
            Log.v("FmpGattServer", "onCharacteristicWriteRequest - a normal write\n");
            if (characteristic != null) {
                characteristic.setValue(newValue);
                // Reads byte 0 as an unsigned 8-bit level from 0 to 255. Android returns null when
                // the stored value is empty, as after a zero-length write at offset 0, so no alert
                // is raised then.
                Integer level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if (level != null) {
                    Log.d("FmpGattServer", 
                            ("level = " + level + ", mAlerter = " + server.alerter));
                    server.alerter.alert(level);
                }
            }
        }
        Log.v("FmpGattServer", ("onCharacteristicWriteRequest- responseNeeded:" + responseNeeded));
        if (responseNeeded && server.gattServer != null) {
            // The success response echoes the received payload and offset, not the stored value.
            server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, paramValue);
        }
    }

    /**
     * Connection changes are only logged; no state is kept here.
     */
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        Log.v("FmpGattServer", ("onConnectionStateChange- device:" 
                                + device + " status:" + status + " newState:" + newState));
    }

    public void onDescriptorReadRequest(BluetoothDevice device, int requestId,
            int offset, BluetoothGattDescriptor descriptor) {
        byte[] arrayOfByte = descriptor.getValue();
        Log.v("FmpGattServer", ("onDescriptorReadRequest - incoming request: " + device.getName()));
        Log.v("FmpGattServer", ("onDescriptorReadRequest -        requestId: " + requestId));
        Log.v("FmpGattServer", ("onDescriptorReadRequest -           offset: " + offset));
        Log.v("FmpGattServer", ("onDescriptorReadRequest -             uuid: "
                + descriptor.getUuid().toString()));
        if (offset < 0 || offset > arrayOfByte.length) {
            Log.e("FmpGattServer", ("onDescriptorReadRequest - invalid offset: " + offset));
            if (server.gattServer != null) {
                server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET,
                        offset, null);
            }
            return;
        }
        if (server.gattServer != null) {
            server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, Arrays.copyOfRange(arrayOfByte, offset, arrayOfByte.length));
        }
    }

    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite,
            boolean responseNeeded, int offset, byte[] paramValue) {
        
        byte[] oldArray = descriptor.getValue();
        Log.v("FmpGattServer", ("onDescriptorWriteRequest - offset:" + offset
                                + " value.length:" + paramValue.length 
                                + " preparedWrite:" + preparedWrite 
                                + " responseNeeded:" + responseNeeded));
        if (offset < 0 || offset > oldArray.length) {
            Log.e("FmpGattServer", ("onDescriptorWriteRequest - invalid offset: " + offset));
            if (responseNeeded && server.gattServer != null) {
                server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET,
                        offset, null);
            }
            return;
        }
        byte newValue[];
        // Same splice as for characteristics: the result is offset plus payload length bytes,
        // keeping old bytes before the offset and dropping any after the written range.
        if (oldArray.length < paramValue.length + offset) {
            newValue = new byte[paramValue.length + offset];
            System.arraycopy(oldArray, 0, newValue, 0, oldArray.length);
            System.arraycopy(paramValue, 0, newValue, offset, paramValue.length);
        } else {
            newValue = new byte[paramValue.length + offset];
            System.arraycopy(oldArray, 0, newValue, 0, offset);
            System.arraycopy(paramValue, 0, newValue, offset, paramValue.length);
        }
        if (preparedWrite) {
            Log.v("FmpGattServer", "onCharacteristicWriteRequest - preparedWrite write\n");
        } else {
            Log.v("FmpGattServer", "onDescriptorWriteRequest - a normal write\n");
            // Only the descriptor's stored value changes; unlike a characteristic write, no alert
            // level is read.
            descriptor.setValue(newValue);
        }
        if (responseNeeded && server.gattServer != null) {
            server.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, paramValue);
        }
    }

    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        Log.v("FmpGattServer", ("onExecuteWrite- device:" + device + " requestId:" 
                + requestId + " execute:" + execute));
    }

    public void onServiceAdded(int status, BluetoothGattService service) {
        Log.v("FmpGattServer", ("onServiceAdded - status:" + status + "service=" + service));
        // Only success updates the service status; a failed add leaves
        // FmServiceStatusChangeReceiver as it was.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v("FmpGattServer", "onServiceAdded - add service success");
            FmServiceStatusChangeReceiver.setServiceStatus(true);
        }
    }
}
