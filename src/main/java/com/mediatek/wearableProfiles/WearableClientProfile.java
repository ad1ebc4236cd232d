/*
 * Subclasses override the BluetoothGattCallback methods they need and fill uuids and rssiEnabled,
 * which the manager reads directly when it fans out callbacks.
 */
package com.mediatek.wearableProfiles;

import android.bluetooth.BluetoothGattCallback;

import java.util.TreeSet;
import java.util.UUID;

/**
 * A GATT client profile registered with WearableClientProfileManager. It gets the connection and
 * discovery events, the results of the characteristics whose uuids it added, and the RSSI
 * readings once it enabled them.
 */
public class WearableClientProfile extends BluetoothGattCallback {
    final TreeSet<UUID> uuids = new TreeSet<UUID>();
    boolean rssiEnabled = false;

    public void addUuids(TreeSet<UUID> newUuids) {
        // Repeated calls add to the set, and duplicate uuids collapse.
        uuids.addAll(newUuids);
    }

    public void enableRssi(boolean enable) {
        rssiEnabled = enable;
    }
}
