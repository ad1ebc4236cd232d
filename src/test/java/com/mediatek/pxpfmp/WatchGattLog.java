/*
 * Plays the watch's side of a GATT connection in a test. It adds the chosen services to the shadow
 * connection and puts itself between the stack and the app's callback. Every callback it overrides
 * is forwarded to the app's callback after any logging, so the app sees the same events. A second
 * log on the same connection wraps the first, and the first keeps recording writes.
 */
package com.mediatek.pxpfmp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The watch's GATT services (Tx Power -20 dBm); logs the writes reaching it, e.g. "1802=2". */
class WatchGattLog extends BluetoothGattCallback {
    /**
     * These are the 16-bit Bluetooth SIG service numbers of Immediate Alert, Link Loss and Tx
     * Power.
     */
    static final int IAS = 0x1802, LINK_LOSS = 0x1803, TX_POWER = 0x1804;
    /**
     * The GATT callback adds entries while the test polls the list in wait loops; a copy-on-write
     * list keeps that iteration from failing mid-write.
     */
    final List<String> writes = new CopyOnWriteArrayList<>();
    private final BluetoothGattCallback app;

    WatchGattLog(BluetoothGatt gatt, int... services) {
        // The app's callback must be read before it is replaced, or the forwarding target would be
        // this object itself.
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        for (int number : services) {
            BluetoothGattService service = new BluetoothGattService(uuid(number), 0);
            // Tx Power gets the Tx Power Level characteristic and every other service gets Alert
            // Level. Properties 0x0a are read and write, and permissions 0x11 are read and write.
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(number == TX_POWER ? 0x2a07 : 0x2a06), 0x0a, 0x11);
            // Alert Level starts with no value, while Tx Power reads as -20.
            c.setValue(number == TX_POWER ? new byte[] {-20} : null);
            service.addCharacteristic(c);
            shadowOf(gatt).addDiscoverableService(service);
        }
    }

    static UUID uuid(int number) {
        // Puts the number into the Bluetooth base UUID; 0x1802 gives
        // 00001802-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", number));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        // Characters 4 to 8 of that UUID are the service number, so an Immediate Alert write of 2
        // logs "1802=2". The entry is added before the app sees the write.
        writes.add(c.getService().getUuid().toString().substring(4, 8) + "=" + c.getValue()[0]);
        app.onCharacteristicWrite(gatt, c, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(gatt, c, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        app.onReadRemoteRssi(gatt, rssi, status);
    }
}
