/*
 * Keeps one BluetoothGatt connection at a time, opened by connect with a private callback that
 * passes each event to the registered profiles in registration order. Read and write results also
 * advance GattRequestManager's queue, and any state other than connected drops the queued
 * requests. Profiles are only ever added, and a repeat registration is ignored.
 */
package com.mediatek.wearableProfiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The GATT client connection to the watch, shared by the registered profiles: connection state
 * and service discovery reach every profile, a characteristic's result the profiles whose uuids
 * hold it, and RSSI readings the profiles that enabled them. Services are discovered once
 * connected.
 */
public class WearableClientProfileManager {
    private static final String TAG = "[wearable]WearableClientProfileManager";
    private static WearableClientProfileManager instance = null;
    /**
     * Copy-on-write, so callbacks on the Bluetooth thread can iterate while profiles register from
     * another thread.
     */
    private final CopyOnWriteArrayList<WearableClientProfile> profiles = new CopyOnWriteArrayList<WearableClientProfile>();
    /**
     * The live connection; each connect replaces it.
     */
    private BluetoothGatt bluetoothGatt = null;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange, status = " + status + ", newState = " + newState);
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                // Cleared before the profiles hear of the drop, so requests they queue in response
                // are kept.
                GattRequestManager.getInstance().clear();
            }
            for (WearableClientProfile profile : profiles) {
                profile.onConnectionStateChange(gatt, status, newState);
            }
            // Discovery starts only after the profiles have seen the connected state, and only on
            // success.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (WearableClientProfile profile : profiles) {
                profile.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (WearableClientProfile profile : profiles) {
                // A profile hears only the characteristics whose uuids it added. For example, one
                // that added ALERT_LEVEL gets that read but not a TX_POWER_LEVEL read.
                if (profile.uuids.contains(characteristic.getUuid())) {
                    profile.onCharacteristicRead(gatt, characteristic, status);
                }
            }
            // Called once per result, even when no profile matched, so the next queued request
            // always starts.
            GattRequestManager.getInstance().onRequestCompleted();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (WearableClientProfile profile : profiles) {
                if (profile.uuids.contains(characteristic.getUuid())) {
                    profile.onCharacteristicWrite(gatt, characteristic, status);
                }
            }
            GattRequestManager.getInstance().onRequestCompleted();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (WearableClientProfile profile : profiles) {
                if (profile.uuids.contains(characteristic.getUuid())) {
                    profile.onCharacteristicChanged(gatt, characteristic);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            for (WearableClientProfile profile : profiles) {
                // Only profiles that called enableRssi(true) get readings.
                if (profile.rssiEnabled) {
                    profile.onReadRemoteRssi(gatt, rssi, status);
                }
            }
        }
    };

    public static synchronized WearableClientProfileManager getWearableClientProfileManager() {
        if (instance == null) {
            instance = new WearableClientProfileManager();
        }
        return instance;
    }

    /**
     * Every caller passes a null handler: the profile is called on the Bluetooth callback thread.
     */
    public void registerWearableClientProfile(WearableClientProfile profile, Handler handler) {
        // The handler argument is not used.
        if (!profiles.contains(profile)) {
            profiles.add(profile);
        }
    }

    /**
     * Connects to the watch, closing the connection before and dropping what it left queued.
     */
    public void connect(Context context, BluetoothDevice device) {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            // Queued requests belong to the closed connection, so they are dropped with it.
            GattRequestManager.getInstance().clear();
        }
        // autoConnect false makes a direct connection attempt; all events arrive on gattCallback.
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }
}
