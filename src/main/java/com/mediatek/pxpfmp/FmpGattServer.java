/*
 * Hosts the local find-me GATT server, a singleton that, while Bluetooth is on, opens a server
 * carrying one Immediate Alert service whose Alert Level characteristic remote devices write. The
 * constructor creates the DefaultAlerter and tries to open the server at once. openGattServer()
 * can be called again later and opens a server and adds the service only when none is open.
 * closeGattServer() clears the shared service flag and drops the server, so the next open builds
 * it again.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FmpGattServer {
    private static final String TAG = "FmpGattServer";

    //Control 
    private static final int initialOffset = 0;
    
    private static FmpGattServer instance = null;
    private Context mContext;
    private BluetoothManager bluetoothManager;
    BluetoothGattServer gattServer;
    /**
     * Package-visible, like gattServer, so other classes in this package can reach the alerter and
     * the open server.
     */
    DefaultAlerter alerter;
    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * constructor calls openGattServer().
     */
    private final BluetoothGattServerCallback serverCallback = new GattServerCallback(this);

    private FmpGattServer(Context context) {
        mContext = context;
        alerter = createAlerter();
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        openGattServer();
    }

    private void addGattServices() {
        Log.i(TAG, "enter initGattServerServices()");
        List<BluetoothGattService> services = buildImmediateAlertServices();
        for (BluetoothGattService item : services) {
            // Services are added only to an open server; with a null server the built list is
            // simply dropped.
            if (item != null && gattServer != null) {
                gattServer.addService(item);
                Log.i(TAG, "initGattServerServices::begin add service=" + item.getUuid());
            }
        }
    }
    
    private List<BluetoothGattService> buildImmediateAlertServices() {
        List<BluetoothGattService> serviceList = new ArrayList<BluetoothGattService>();
        
        BluetoothGattService service = new BluetoothGattService(BleGattUuid.Service.IMMEDIATE_ALERT, 
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleGattUuid.Char.ALERT_LEVEL,     
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Starts at level zero, stored as one unsigned byte at offset 0.
        characteristic.setValue(BlePxpFmpConstants.FMP_LEVEL_NO, BluetoothGattCharacteristic.FORMAT_UINT8, initialOffset);
        service.addCharacteristic(characteristic);
        serviceList.add(service);
        return serviceList;
    }

    private DefaultAlerter createAlerter() {
        Log.d(TAG, "makeAlerter: alerterType");
        return new DefaultAlerter(mContext);
    }

    /**
     * Get static fmp GATT server
     * 
     * @param context
     *            Context
     * @return static fmp GATT server
     */
    public static FmpGattServer getInstance(Context context) {
        // The context is used only on the first call; later calls return the existing server
        // whatever context they pass.
        if (instance == null) {
            instance = new FmpGattServer(context);
        }
        return instance;
    }

    /**
     * Close Gatt server
     */
    public void closeGattServer() {
        FmServiceStatusChangeReceiver.setServiceStatus(false);
        if (gattServer != null) {
            gattServer.close();
            // Nulling the field lets the next openGattServer() open a fresh server and add the
            // service again.
            gattServer = null;
        }
    }

    /**
     * Open Gatt server
     * @return add result
     */
    public boolean openGattServer() {
        boolean openFlag = false;
        if (bluetoothManager == null) {
            Log.e(TAG, "openGattServer, mBluetoothManager is null");
            return openFlag;
        }

        BluetoothAdapter bleAdp = bluetoothManager.getAdapter();
        // With no adapter or Bluetooth off, nothing is opened and false is returned;
        // LocalBluetoothLEManager calls this again when Bluetooth is switched on.
        if (bleAdp == null || !bleAdp.isEnabled()) {
            Log.d(TAG, "openGattServer, BT is Off");
            return openFlag;
        }

        // An existing server is reused, so repeated calls neither reopen it nor add the service a
        // second time.
        if (gattServer == null) {
            gattServer = bluetoothManager.openGattServer(mContext, serverCallback);

            if (gattServer != null) {
                addGattServices();
            }
        }
        if (gattServer != null) {
            openFlag = true;
        }
        return openFlag;
    }
}
