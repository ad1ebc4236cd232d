package com.mediatek.pxpfmp;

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
        // Message 0 carries the new connection state in arg1. connectionState still holds the
        // previous state until the end of this case.
        case 0:
            // A drop from connected (2) to disconnected (0) schedules message 10, which broadcasts
            // status 1 after 1000 ms. This happens only when RSSI polling and repeat are both on.
            if ((thread.service.connectionState == 2) && (paramMessage.arg1 == 0)) {
                if ((thread.service.settings.rssiPollEnabled) && (thread.service.settings.rssiRepeat)) {
                    Message localMessage = thread.service.handler.obtainMessage(10);
                    thread.service.handler.sendMessageDelayed(localMessage, 1000L);
                }
            } else if (paramMessage.arg1 == 2) {
                // Reconnecting (arg1 2) cancels a pending message 10 that has not fired yet.
                if (thread.service.handler.hasMessages(10)) {
                    thread.service.handler.removeMessages(10);
                }
                // On reconnect, an alert status of 1 is reset by broadcasting 0.
                if (thread.service.alertStatus == 1) {
                    thread.service.broadcastStatusChange(0);
                    
                }
            }
            thread.service.connectionState = paramMessage.arg1;
            break;
        case 1:
            thread.service.processInitLinkLostAndTxPower();
            break;
        case 2:
            thread.service.processSetLinkLost();
            // falls through to the RSSI read
        case 3:
            thread.service.processReadRssi();
            break;
        case 4:
            // arg1 holds the RSSI value sent by the client callback.
            thread.service.processSetRssiAndCheckRangeAlert(paramMessage.arg1);
            break;
        case 10:
            thread.service.broadcastStatusChange(1);
            break;
        default:
            Log.e("[BLE][PXP]ProximityProfileService", "mHanderThread, unknown message type");
        }
    }
}
