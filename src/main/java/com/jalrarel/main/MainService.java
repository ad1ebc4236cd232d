/*
 * On creation it initialises the music, FOTA, install and notification controllers, then listens
 * for Bluetooth adapter state changes. NotificationController's init adds it to the set that
 * Controller's link informs. Each start command carrying an address opens both the RFCOMM link,
 * through Controller.connect, and the GATT client connection, through
 * WearableClientProfileManager, to the same device. Destroying the service stops the listener and
 * ends the RFCOMM link.
 */
package com.jalrarel.main;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.jalrarel.app.notification.NotificationReceiver;
import com.mediatek.ctrl.fota.common.FotaController;
import com.mediatek.ctrl.music.RemoteMusicController;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.pxpfmp.LocalBluetoothLEManager;
import com.mediatek.wearable.Controller;
import com.mediatek.wearable.VxpInstallController;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

/**
 * The app's main service. It sets the controllers going, forwards Bluetooth on and off to
 * LocalBluetoothLEManager and, when started with a watch's address, connects the watch link and
 * the GATT client to that watch.
 */
public class MainService extends Service {
    private static final String TAG = "AppManager/MainService";
    /**
     * The Bluetooth address of the watch to connect to.
     */
    public static final String EXTRA_ADDRESS = "address";

    /**
     * Static, so the stored receiver outlives any one service instance; only the two static
     * methods below change it.
     */
    static NotificationReceiver notificationReceiver = null;
    private LocalBluetoothLEManager localBluetoothLEManager = null;

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning-on and turning-off states, and ERROR when the extra is missing, are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.i(TAG, "Bluetooth state: " + state);
            if (state == BluetoothAdapter.STATE_ON) {
                localBluetoothLEManager.onBluetoothStatusChange(true);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                localBluetoothLEManager.onBluetoothStatusChange(false);
            }
        }
    };

    public static void setNotificationReceiver(NotificationReceiver receiver) {
        notificationReceiver = receiver;
    }

    public static void clearNotificationReceiver() {
        notificationReceiver = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        Context context = getApplicationContext();
        // The music controller gets its context before its init.
        RemoteMusicController.getInstance().setContext(context);
        RemoteMusicController.getInstance().init();
        FotaController.getInstance().init();
        VxpInstallController.getInstance().init();
        NotificationController.getInstance(context).init();
        // Fetched before the receiver is registered, since the receiver calls into it.
        localBluetoothLEManager = LocalBluetoothLEManager.getInstance(context);
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so no connection is made then.
        String address = (intent == null) ? null : intent.getStringExtra(EXTRA_ADDRESS);
        if (address != null) {
            Log.i(TAG, "connect to " + address);
            // An address in a wrong format makes getRemoteDevice throw.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            // Both calls replace any earlier connection, so a start with a new address switches
            // watches.
            Controller.connect(device);
            WearableClientProfileManager.getWearableClientProfileManager().connect(getApplicationContext(), device);
        }
        // Asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops forwarding adapter states, then ends the RFCOMM link, which posts state 5 to the
        // controllers if it was connected.
        unregisterReceiver(bluetoothStateReceiver);
        Controller.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: binding is refused by returning null.
        return null;
    }
}
