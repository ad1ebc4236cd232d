package com.mediatek.wearableProfiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.LinkedList;

/**
 * Queues characteristic reads and writes and executes one at a time: the next when
 * WearableClientProfileManager tells that the one before completed.
 */
public class GattRequestManager {
    private static GattRequestManager instance = null;
    private final LinkedList<GattRequest> requests = new LinkedList<GattRequest>();
    private GattRequest current = null;

    public static synchronized GattRequestManager getInstance() {
        if (instance == null) {
            instance = new GattRequestManager();
        }
        return instance;
    }

    public void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        addRequest(new GattRequest(gatt, characteristic, GattRequest.ACTION_READ));
    }

    public void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        addRequest(new GattRequest(gatt, characteristic, GattRequest.ACTION_WRITE));
    }

    private synchronized void addRequest(GattRequest request) {
        requests.add(request);
        if (current == null) {
            executeNext();
        }
    }

    synchronized void onRequestCompleted() {
        current = null;
        executeNext();
    }

    /**
     * Drops what is queued, once the link is gone.
     */
    synchronized void clear() {
        requests.clear();
        current = null;
    }

    private void executeNext() {
        current = requests.poll();
        if (current != null) {
            current.executeRequest();
        }
    }
}
