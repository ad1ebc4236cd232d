/*
 * Tracks one remote proximity device over GATT: it filters RSSI readings, turns them into a
 * distance (transmit power minus RSSI), and raises or clears in-range and out-of-range alerts that
 * are broadcast locally and sent to the remote Immediate Alert level through FmpGattClient. Work
 * is queued as handler messages (the MSG_ codes) and also arrives through GATT callbacks such as
 * onTxPowerRead. Settings are written by setPxpParameters and read by the process methods inside
 * synchronized(settings) blocks. On setup the link-loss level is written first, then Tx Power is
 * read, and a successful read queues the first RSSI read.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mediatek.wearableProfiles.GattRequestManager;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

import java.util.TreeSet;
import java.util.UUID;

public class ProximityProfileService {
    public static final String INTENT_EXTRA_STATE = "state";
    public static final String INTENT_EXTRA_ADDRESS = "address";
    
    private static final String TAG = "[BLE][PXP]ProximityProfileService";
    
    //Messages of the handler's thread
    static final int MSG_CONNECTION_STATE_CHANGE = 0;
    /**
     * MSG_SET_LINK_LOST is posted by setPxpParameters and MSG_READ_RSSI by onTxPowerRead; the
     * others are handled outside this class.
     */
    static final int MSG_INIT_LINK_LOST_AND_TX_POWER = 1;
    static final int MSG_SET_LINK_LOST = 2;
    static final int MSG_READ_RSSI = 3;
    static final int MSG_SET_RSSI = 4;
    static final int MSG_DISCONNECTED_ALERT = 10;
    
    private static final int connectTimeoutMs = 1000;
    static final int rssiPollMs       = 1500;
    
    //Misc constants
    private static final int retryCount = 2;
    
    //Singleton instance
    private static ProximityProfileService instance = null;
    
    private ProximityClientCallback rssiProfile = null;
    int connectionState = 0;
    String remoteAddress = null;
    /**
     * Holds one of the STATE_ constants; checkRangeAlert reads and updates it, and
     * broadcastStatusChange overwrites it.
     */
    int alertStatus = BlePxpFmpConstants.STATE_NO_ALERT;
    
    private Context mContext = null;
    private Thread callbackThread = null;
    Handler handler = null;
    BluetoothGatt bluetoothGatt = null;
    /**
     * Must be true for setPxpParameters to queue a link-loss update.
     */
    boolean connected  = false;
    /**
     * Also serves as the lock object for every settings read and write in this class.
     */
    ProximitySettings settings = new ProximitySettings(this);
    /**
     * Remote transmit power; it stays 0 until onTxPowerRead succeeds.
     */
    private int txPower = 0;
    /**
     * The accepted, filtered RSSI that distance is computed from; 0 means no reading yet.
     */
    private int currentRssi = 0;
    /**
     * The most recent raw non-zero reading, accepted or not; it is the baseline for the next jump
     * test.
     */
    private int lastRssi = 0;
    boolean txPowerRead = false;

    private ProximityProfileService(Context context) {
        mContext = context;
        startCallbackThread();
        rssiProfile = new ProximityClientCallback(this);
        TreeSet<UUID> supportedUuids = new TreeSet<UUID>();
        supportedUuids.add(BleGattUuid.Char.TX_POWER_LEVEL);
        supportedUuids.add(BleGattUuid.Char.ALERT_LEVEL);
        // The profile watches the Tx Power Level and Alert Level characteristics and has RSSI
        // reads enabled before it is registered.
        rssiProfile.addUuids(supportedUuids);
        rssiProfile.enableRssi(true);
        WearableClientProfileManager.getWearableClientProfileManager().registerWearableClientProfile(rssiProfile, null);
    }
    
    /**
     * Returns true only when currentRssi changes. Zero readings are ignored, the first non-zero
     * reading seeds both values but returns false, so no range check runs on it, and a repeat of
     * currentRssi changes nothing.
     */
    private boolean setRssiValue(int newRssi) {
        boolean ret = false;
        Log.d(TAG, "setRssiValue: " + lastRssi + " to " + newRssi + ", currrent Rssi = " + currentRssi);
        if (newRssi != 0) {
            if (currentRssi == 0) {
                lastRssi = currentRssi = newRssi;
            } else if (currentRssi != newRssi) {
                // lastRssi is never zero here, since it is only set from non-zero readings.
                // Example: last -60, new -70 gives 10/60, about 0.17, accepted; new -80 gives
                // 20/60, about 0.33, rejected, but lastRssi still becomes -80, so a following -82
                // (2/80) is accepted and a lasting jump gets through on its second reading.
                int currentRssiM = Math.abs(lastRssi);
                int deltaRssiM   = Math.abs(lastRssi - newRssi);
                Log.v(TAG, "diff rate:" + (double)deltaRssiM / currentRssiM);
                // accept the new value only if it moved at most 25% from the last reading
                if ((double)deltaRssiM / currentRssiM <= 0.25) {
                    currentRssi = newRssi;
                    ret = true;
                }
                lastRssi = newRssi;
            }
        }
        return ret;
    }

    /**
     * Hysteresis of ±2 around the threshold; settings.rangeAlertInOut holds the range mode. With
     * threshold 10 in IN mode, 8 or less raises the in-range alert, above 12 clears it, and 9 to
     * 12 keep the current state. In OUT mode, 12 or more raises the out-of-range alert and below 8
     * clears it. Any other mode changes nothing. Listeners hear only actual transitions.
     */
    private void checkRangeAlert(int meDistance) {
        Log.d(TAG, "checkRangeAlert: distance:" + meDistance
                + ", threshold:" + settings.rssiThreshold
                + ", current AlertStatus:" + alertStatus);
        boolean statusUpdated = false;
        switch (settings.rangeAlertInOut) {
        case BlePxpFmpConstants.RANGE_ALERT_IN:
            if (meDistance <= settings.rssiThreshold - 2) {
                // Already in this state: the break leaves statusUpdated false, so nothing is
                // broadcast or sent to the remote.
                if (alertStatus == BlePxpFmpConstants.STATE_IN_RANGE_ALERT) {
                    break;
                }
                statusUpdated = true;
                alertStatus = BlePxpFmpConstants.STATE_IN_RANGE_ALERT;
            } else {
                if (meDistance > settings.rssiThreshold + 2) {
                    if (alertStatus == BlePxpFmpConstants.STATE_NO_ALERT) {
                        break;
                    }
                    statusUpdated = true;
                    alertStatus = BlePxpFmpConstants.STATE_NO_ALERT;
                }
            }
            break;
        case BlePxpFmpConstants.RANGE_ALERT_OUT:
            if (meDistance >= settings.rssiThreshold + 2) {
                if (alertStatus == BlePxpFmpConstants.STATE_OUT_RANGE_ALERT) {
                    break;
                }
                statusUpdated = true;
                alertStatus = BlePxpFmpConstants.STATE_OUT_RANGE_ALERT;
            } else {
                if (meDistance < settings.rssiThreshold - 2) {
                    if (alertStatus == BlePxpFmpConstants.STATE_NO_ALERT) {
                        break;
                    }
                    statusUpdated = true;
                    alertStatus = BlePxpFmpConstants.STATE_NO_ALERT;
                }
            }
            break;
        }
        Log.v(TAG, "checkRangeAlert, statusUpdated: " + statusUpdated);
        if (statusUpdated) {
            notifyRangeAlert();
        }
    }
    
    /**
     * FmpGattClient.findTarget also records the find-me status and returns without writing when it
     * has no GATT connection.
     */
    private void sendFindTarget(int alertType) {
        FmpGattClient.getInstance().findTarget(alertType);
    }
    
    /**
     * Sets alertStatus before broadcasting so the field and the intent agree; remoteAddress is
     * sent as it stands and starts out null.
     */
    final void broadcastStatusChange(int newAlertStatus) {
        Log.d(TAG, "broadcastStatusChange: " + newAlertStatus);
        alertStatus = newAlertStatus;
        Intent intent = new Intent(BlePxpFmpConstants.ACTION_PXP_UPDATE_STATE);
        intent.putExtra(BlePxpFmpConstants.PXP_INTENT_ADDRESS, remoteAddress);
        intent.putExtra(BlePxpFmpConstants.PXP_INTENT_STATE, alertStatus);
        mContext.sendBroadcast(intent);
    }
    
    private void writeCharacteristicValue(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        if (connectionState != BluetoothGatt.STATE_CONNECTED || !connected) {
            return;
        }
        
        BluetoothGattCharacteristic chara = PxpFmpGattUtils.findCharacteristic(bluetoothGatt, serviceUuid, characteristicUuid);
        if (bluetoothGatt == null || chara == null) {
            return;
        }
            
        chara.setValue(value);
        GattRequestManager.getInstance().writeCharacteristic(
            bluetoothGatt,
            chara
        );    
    }
    
    private void startCallbackThread() {
        callbackThread = new ProximityServiceThread(this);
        callbackThread.start();
    }

    /**
     * The read is issued only when both Immediate Alert and Tx Power services are present, and its
     * result comes back through onTxPowerRead.
     */
    final void processInitLinkLostAndTxPower() {
        processSetLinkLost();        
        if (bluetoothGatt != null 
                && bluetoothGatt.getService(BleGattUuid.Service.IMMEDIATE_ALERT) != null
                && bluetoothGatt.getService(BleGattUuid.Service.TX_POWER) != null) {
            Log.v(TAG, "processInitLinkLostAndTxPower: Tx Powersupported, read Tx Power");
            readTxPower(); 
        } else {
            Log.d(TAG, "processInitLinkLostAndTxPower: Tx Power or IAS not supported");
        }
    }

    final void processSetLinkLost() {
        int linkLostLevel = BlePxpFmpConstants.LINK_LOST_ALERT_NO;
        synchronized (settings) {
            // HIGH only when RSSI alerting and repeat are both on; any other combination writes
            // NO.
            if (settings.rssiPollEnabled && settings.rssiRepeat) {
                linkLostLevel = BlePxpFmpConstants.LINK_LOST_ALERT_HIGH;
            }   
        }
        // The write runs outside the lock and puts one byte into the Link Loss service's Alert
        // Level characteristic.
        writeLinkLostLevel(linkLostLevel);
        Log.v(TAG, "processSetLinkLost: set link lost: " + linkLostLevel);
    }

    private void readTxPower() {
        if (bluetoothGatt != null) {
            PxpFmpGattUtils.readCharacteristic(bluetoothGatt, BleGattUuid.Service.TX_POWER,
                    BleGattUuid.Char.TX_POWER_LEVEL);
        }
    }

    final void processReadRssi() {
        Log.d(TAG, "processReadRssi");
        if (bluetoothGatt != null) {
            // readRemoteRssi only requests the value; the reading comes back later through the
            // GATT callback.
            bluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Reached only on a real transition from checkRangeAlert. The Immediate Alert lookups below
     * only log whether the cached remote level is non-zero and do not change what is sent.
     */
    private void notifyRangeAlert() {
        broadcastStatusChange(alertStatus);
        BluetoothGattService fmpService = null;
        if (bluetoothGatt != null) {
            fmpService = bluetoothGatt.getService(BleGattUuid.Service.IMMEDIATE_ALERT);
        }
        if (fmpService != null) {
            BluetoothGattCharacteristic alertCharacteristic = fmpService.getCharacteristic(BleGattUuid.Char.ALERT_LEVEL);
            if (alertCharacteristic != null) {
                // getValue() gives the locally cached value of the characteristic, not a fresh
                // read from the remote.
                if (alertCharacteristic.getValue() != null && (alertCharacteristic.getValue())[0] != 0) {
                    Log.v(TAG, "rangeAlertNotifyUxAndInformRemote: FMP is processing");
                } else {
                    Log.v(TAG, "rangeAlertNotifyUxAndInformRemote: FMP is not processing");
                }
            } else { 
                Log.w(TAG, "rangeAlertNotifyUxAndInformRemote:alert level Char not available");
            }
        } else {
            Log.w(TAG, "rangeAlertNotifyUxAndInformRemote:IAS not available");
        }

        // STATE_NO_ALERT sends level NO, and any other alert state sends level HIGH to the remote.
        if (alertStatus == BlePxpFmpConstants.STATE_NO_ALERT) {
            sendFindTarget(BlePxpFmpConstants.PXP_FMP_LEVEL_NO);
        } else { 
            if (alertStatus != BlePxpFmpConstants.STATE_NO_ALERT) {
                sendFindTarget(BlePxpFmpConstants.PXP_FMP_LEVEL_HIGH);
            }
        }
    }

    final void onTxPowerRead(int status, int newTxPower) {
        // On failure only a log line is written; txPowerRead stays false and no RSSI read is
        // queued.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "mProximityClientCallback:onTxPowerRead fail, read again");
        } else {
            txPower = newTxPower;
            txPowerRead = true;
            // RSSI reading starts only once the transmit power is known, since the distance
            // depends on it.
            Message msg = Message.obtain(handler, MSG_READ_RSSI);
            handler.sendMessage(msg);
        }
    }
    
    /**
     * Created on the first call with that call's context; contexts passed to later calls are
     * ignored.
     */
    public static final ProximityProfileService getDefault(Context context) {
        if (instance == null) {
            instance = new ProximityProfileService(context);
        }
        return instance;
    }

    private void writeLinkLostLevel(int linkLostLevel) {
        if (bluetoothGatt != null) {
            PxpFmpGattUtils.setCharacteristicBytes(bluetoothGatt, BleGattUuid.Service.LINK_LOST,
                    BleGattUuid.Char.ALERT_LEVEL, new byte[]{(byte)linkLostLevel});
        }
    }

    /**
     * Range checks run only when setRssiValue accepted a changed value and both RSSI alerting and
     * range alerts are on. Example: txPower 4 and currentRssi -70 give a distance of 74, which
     * checkRangeAlert compares with settings.rssiThreshold.
     */
    final void processSetRssiAndCheckRangeAlert(int newValue) {
        if (setRssiValue(newValue)) {
            synchronized (settings) {
                Log.d(TAG, "processSetRssiAndCheckRangeAlert: " + "alertEnabler:" 
                        + settings.rssiPollEnabled + ", rangeAlertEnabler:"
                        + settings.rangeAlertEnabled + ", rangeAlertInOut:"
                        + settings.rangeAlertInOut + ", rangeAlertThreshold:"
                        + settings.rssiThreshold);
                if (settings.rssiPollEnabled && settings.rangeAlertEnabled) {
                    checkRangeAlert(txPower - currentRssi);
                }
            }
        }
    }

    /**
     * Maps alertEnable to rssiPollEnabled, the threshold to rssiThreshold and loss_repeat to
     * rssiRepeat; the other two keep their names.
     */
    public void setPxpParameters(boolean alertEnable, boolean rangeAlertEnable, int rangeAlertInOut,
            int rangeAlertThreshold, boolean loss_repeat) {
        Log.d(TAG, "setPxpParameters, " + alertEnable + ", " + rangeAlertEnable + ", "
                + rangeAlertInOut + ", " + rangeAlertThreshold + ", " + loss_repeat);
        synchronized (settings) {
            boolean oldLost = settings.rssiPollEnabled && settings.rssiRepeat;
            boolean newLost = alertEnable && loss_repeat;
            settings.rssiThreshold = rangeAlertThreshold;
            settings.rssiPollEnabled = alertEnable;
            settings.rangeAlertEnabled = rangeAlertEnable;
            settings.rangeAlertInOut = rangeAlertInOut;
            settings.rssiRepeat = loss_repeat;
            // Queued only when the derived link-loss flag (alerting and repeat both on) actually
            // flips, a device is connected and no such message is pending. Example: turning repeat
            // on while alerting is on flips false to true and queues one update; changing only the
            // threshold queues nothing.
            if (oldLost != newLost && connected && !handler.hasMessages(MSG_SET_LINK_LOST)) {
                handler.obtainMessage(MSG_SET_LINK_LOST).sendToTarget();
            }
        }
    }

    /**
     * Stop remote alert
     */
    public void stopRemoteAlert() {
        // Level NO also makes FmpGattClient record the find-me status as normal.
        sendFindTarget(BlePxpFmpConstants.PXP_FMP_LEVEL_NO);
    }

}
