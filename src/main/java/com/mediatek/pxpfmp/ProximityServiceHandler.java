/*
 * Runs proximity work for ProximityProfileService on the looper thread that created it, sending
 * each message to a service method. Connection changes drive the disconnect alert. A drop from
 * connected schedules MSG_DISCONNECTED_ALERT after one second. A reconnect cancels that message
 * and clears a disconnected alert already shown.
 */
package com.mediatek.pxpfmp;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class ProximityServiceHandler extends Handler {
    final ProximityServiceThread thread;

    ProximityServiceHandler(ProximityServiceThread paramProximityServiceThread) {
        thread = paramProximityServiceThread;
    }

    public void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
        case ProximityProfileService.MSG_CONNECTION_STATE_CHANGE:
            // Compares against the state stored before this message; connectionState is updated
            // only after both branches, so that assignment must stay last.
            if ((thread.service.connectionState == BluetoothProfile.STATE_CONNECTED)
                    && (paramMessage.arg1 == BluetoothProfile.STATE_DISCONNECTED)) {
                // With polling or repeat turned off, a disconnect raises no alert at all.
                if ((thread.service.settings.rssiPollEnabled) && (thread.service.settings.rssiRepeat)) {
                    Message localMessage = thread.service.handler.obtainMessage(ProximityProfileService.MSG_DISCONNECTED_ALERT);
                    thread.service.handler.sendMessageDelayed(localMessage, 1000L);
                }
            } else if (paramMessage.arg1 == BluetoothProfile.STATE_CONNECTED) {
                // Cancelling the pending message means a link that comes back within one second
                // never shows the alert.
                if (thread.service.handler.hasMessages(ProximityProfileService.MSG_DISCONNECTED_ALERT)) {
                    thread.service.handler.removeMessages(ProximityProfileService.MSG_DISCONNECTED_ALERT);
                }
                if (thread.service.alertStatus == BlePxpFmpConstants.STATE_DISCONNECTED_ALERT) {
                    thread.service.broadcastStatusChange(BlePxpFmpConstants.STATE_NO_ALERT);
                    
                }
            }
            thread.service.connectionState = paramMessage.arg1;
            break;
        case ProximityProfileService.MSG_INIT_LINK_LOST_AND_TX_POWER:
            thread.service.processInitLinkLostAndTxPower();
            break;
        case ProximityProfileService.MSG_SET_LINK_LOST:
            thread.service.processSetLinkLost();
            // falls through to the RSSI read
        case ProximityProfileService.MSG_READ_RSSI:
            thread.service.processReadRssi();
            break;
        case ProximityProfileService.MSG_SET_RSSI:
            thread.service.processSetRssiAndCheckRangeAlert(paramMessage.arg1);
            break;
        case ProximityProfileService.MSG_DISCONNECTED_ALERT:
            thread.service.broadcastStatusChange(BlePxpFmpConstants.STATE_DISCONNECTED_ALERT);
            break;
        default:
            Log.e("[BLE][PXP]ProximityProfileService", "mHanderThread, unknown message type");
        }
    }
}
