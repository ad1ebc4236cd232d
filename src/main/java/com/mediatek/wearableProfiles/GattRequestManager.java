/*
 * Requests enter a FIFO list. When none is in flight the first starts at once; otherwise it waits
 * for onRequestCompleted, which the GATT read and write callbacks call. All list access holds the
 * instance lock, so requests from any thread are serialised, and clear drops everything when the
 * connection goes away.
 */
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
    /**
     * The request in flight; null means the next add starts at once.
     */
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
            // For example, with two quick writes the first starts here and the second waits for
            // the first's write callback.
            executeNext();
        }
    }

    synchronized void onRequestCompleted() {
        // A completion with an empty queue leaves current null.
        current = null;
        executeNext();
    }

    /**
     * Drops what is queued, once the link is gone.
     */
    synchronized void clear() {
        requests.clear();
        // With current cleared, the first request after a reconnect starts at once.
        current = null;
    }

    /**
     * A request the Bluetooth stack refuses gets no callback, so the one after it starts at once.
     */
    private void executeNext() {
        do {
            // A false result moves on to the next one. For example, with A refused and B accepted,
            // B becomes current.
            current = requests.poll();
        } while (current != null && !current.executeRequest());
    }
}
