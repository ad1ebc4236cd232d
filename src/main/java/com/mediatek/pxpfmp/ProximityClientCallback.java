/*
 * Receives GATT client events for the proximity link and passes them to a ProximityProfileService,
 * mostly by posting messages to its handler. A connect stores the gatt and peer address on the
 * service. A disconnect clears the gatt and the connected and tx-power flags. Both then post
 * MSG_CONNECTION_STATE_CHANGE. Service discovery marks the link connected only when the link-lost
 * service exists, and then posts the init message. Each RSSI read schedules the next one after
 * rssiPollMs, so once started the reads keep polling on their own, retrying on failure.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;
import android.util.Log;

import com.mediatek.wearableProfiles.WearableClientProfile;

class ProximityClientCallback extends WearableClientProfile {
    private static final String TAG = "[BLE][PXP]ProximityProfileService";
    private static final String logPrefix = "[RSP]";
    final ProximityProfileService service;
    /**
     * Running RSSI statistics over batches of 100 readings. The minimum starts at 0 and the
     * maximum at -200, so the first negative reading replaces both.
     */
    private int rssiSum = 0;
    private int rssiCount = 0;
    private int rssiMin = 0;
    private int rssiMax = -200;

    ProximityClientCallback(ProximityProfileService parentService) {
        service = parentService;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "[RSP]onCharacteristicChanged: ");
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, logPrefix + "onCharacteristicRead: ");

        // Only a tx-power read is forwarded, as a signed 8-bit value from byte 0, together with
        // the read status.
        if (BleGattUuid.Char.TX_POWER_LEVEL.equals(characteristic.getUuid()))
            service.onTxPowerRead(status,
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, logPrefix + "onCharacteristicWrite: ");
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, (logPrefix + "onConnectionStateChange, status = " + status + ", newState = " + newState));

        // Successful transitions and every disconnect, as a lost link reports a failure status,
        // update the service. newState 2 is connected and 0 is disconnected.
        if ((status == BluetoothGatt.GATT_SUCCESS) || (newState == BluetoothGatt.STATE_DISCONNECTED)) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                service.bluetoothGatt = gatt;
                service.remoteAddress = service.bluetoothGatt.getDevice().getAddress();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                service.bluetoothGatt = null;
                service.connected = false;
                service.txPowerRead = false;
            }
            // newState goes in arg1 so the handler can compare it with the service's previous
            // connection state.
            service.handler.obtainMessage(ProximityProfileService.MSG_CONNECTION_STATE_CHANGE, newState, 0).sendToTarget();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, logPrefix + "onDescriptorRead:");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, logPrefix + "onDescriptorWrite: ");
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.d(TAG, logPrefix + "onReadRemoteRssi: ");
        // A failed read is retried after rssiPollMs without touching the statistics or posting a
        // value.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "mProximityClientCallback:onRssiRead fail, read again");
            Message msg = Message.obtain(service.handler, ProximityProfileService.MSG_READ_RSSI);
            service.handler.sendMessageDelayed(msg, ProximityProfileService.rssiPollMs);
            return;
        }
        Log.v(TAG, ("mProximityClientCallback:onRssiRead: " + rssi));

        rssiSum += rssi;
        rssiCount++;
        if (rssi < rssiMin) {
            rssiMin = rssi;
        }
        if (rssi > rssiMax) {
            rssiMax = rssi;
        }
        
        // Example: 100 readings summing to -6550 log an average of -65; integer division rounds
        // toward zero.
        if (rssiCount == 100) {
            Log.v(TAG, ("[RSSITEST] average:" + (rssiSum / rssiCount) + ", min:" + rssiMin + ", max:" + rssiMax));
            rssiSum = 0;
            rssiCount = 0;
            rssiMin = 0;
            rssiMax = -200;
        }
        service.handler.sendMessage(Message.obtain(service.handler, ProximityProfileService.MSG_SET_RSSI, rssi, 0));
        // This delayed read keeps the poll going, because the next onReadRemoteRssi schedules the
        // one after it.
        service.handler.sendMessageDelayed(Message.obtain(service.handler, ProximityProfileService.MSG_READ_RSSI),
                ProximityProfileService.rssiPollMs);
    }

    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        Log.d(TAG, logPrefix + "onReliableWriteCompleted: ");
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, logPrefix + "onServicesDiscovered");

        // Returns without posting when discovery failed or a disconnect has already cleared the
        // stored gatt.
        if (status != BluetoothGatt.GATT_SUCCESS || service.bluetoothGatt == null)
            return;

        boolean bFindLinkLost = service.bluetoothGatt.getService(BleGattUuid.Service.LINK_LOST) != null;
        service.connected = bFindLinkLost;
        if (service.connected) {
            Log.v(TAG, "start SET_LINK_LOST");
            Message msgInitLinkLostAndTxPower = Message.obtain(service.handler,
                    ProximityProfileService.MSG_INIT_LINK_LOST_AND_TX_POWER);
            service.handler.sendMessage(msgInitLinkLostAndTxPower);
        } else {
            Log.e(TAG, "onServicesDiscovered, not support Link lost");
        }
    }
}
