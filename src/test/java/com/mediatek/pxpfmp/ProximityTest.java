/*
 * Runs the proximity profile end to end against a simulated watch. Connecting writes the link-loss
 * level, reads Tx power and starts periodic RSSI reads. A reading inside the range raises an alert
 * that is broadcast and also written to the watch's Immediate Alert service, and a drop raises the
 * disconnect alert. The two static helpers are shared with ProximityRulesTest.
 */
package com.mediatek.pxpfmp;

import static com.mediatek.pxpfmp.BlePxpFmpConstants.*;
import static com.mediatek.pxpfmp.WatchGattLog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

    /** The states broadcast from now on. */
    static List<Integer> states(Context app) {
        // The receiver stays registered for the rest of the test, so the returned list keeps
        // growing as broadcasts arrive; a missing extra is recorded as -1.
        List<Integer> states = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(PXP_INTENT_STATE, -1));
            }
        }, new IntentFilter(ACTION_PXP_UPDATE_STATE));
        return states;
    }

    /**
     * Moves the main looper clock ahead by ms, running every message that falls due on the way,
     * such as the next RSSI poll.
     */
    static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void rangeAlertsAreBroadcastAndMirroredToWatch() throws Exception {
        var watch = Watch.connect();
        var app = RuntimeEnvironment.getApplication();
        var manager = LocalBluetoothLEManager.getInstance(app);
        var pxp = ProximityProfileService.getDefault(app);
        var states = states(app);
        var gatt = shadowOf(watch.device).getBluetoothGatts().get(0);
        // The log offers the three services and takes over the GATT callback before the connection
        // below.
        var log = new WatchGattLog(gatt, IAS, LINK_LOSS, TX_POWER);
        Watch.waitFor(() -> pxp.handler != null);

        shadowOf(watch.device).simulateGattConnectionChange(0, 2);
        // Link lost written, Tx power and first RSSI (-50) read, next poll due.
        Watch.waitFor(() -> pxp.txPowerRead && pxp.handler.hasMessages(ProximityProfileService.MSG_READ_RSSI));

        // In range: distance -20 - rssi falls to threshold 40 - 2 at -58.
        manager.updatePxpParams(true, true, RANGE_ALERT_IN, 40, false);
        shadowOf(gatt).setRssi(-58);
        // The 1.5 s of clock lets the pending RSSI poll run with the new reading.
        idleFor(1500);
        Watch.waitFor(() -> log.writes.size() == 2);
        manager.stopRemotePxpAlert(watch.device);
        manager.updatePxpParams(true, true, RANGE_ALERT_IN, 40, true);
        Watch.waitFor(() -> log.writes.size() == 4);
        // 1803=0 was written at connect, 1802=2 mirrors the alert, 1802=0 is the stop, and 1803=2
        // follows the last flag being turned on.
        assertEquals(List.of("1803=0", "1802=2", "1802=0", "1803=2"), log.writes);

        // The link is lost: the stack reports the drop with a timeout status.
        shadowOf(watch.device).simulateGattConnectionChange(8, 0);
        Watch.waitFor(() -> pxp.connectionState == 0);
        // The disconnect alert is raised only after a further second of clock.
        idleFor(1000);
        Watch.waitFor(() -> states.size() == 2);
        assertEquals(List.of(STATE_IN_RANGE_ALERT, STATE_DISCONNECTED_ALERT), states);
    }
}
