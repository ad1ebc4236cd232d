/*
 * Checks the proximity rules on their own: range alerts from RSSI readings fed in directly, and
 * the alert raised a set time after the link drops. The service is the shared default instance,
 * and the state list records every ACTION_PXP_UPDATE_STATE broadcast from the start of the test.
 * Each step therefore builds on the status the one before left.
 */
package com.mediatek.pxpfmp;

import static com.mediatek.pxpfmp.BlePxpFmpConstants.*;
import static com.mediatek.pxpfmp.ProximityTest.idleFor;
import static com.mediatek.pxpfmp.ProximityTest.states;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.jalrarel.main.Watch;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProximityRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ProximityProfileService pxp = ProximityProfileService.getDefault(app);
    private final List<Integer> states = states(app);

    @Test
    public void rangeHasHysteresisAndIgnoresJumps() {
        // Distance is -rssi (no Tx power read); the first reading is only stored.
        pxp.setPxpParameters(true, true, RANGE_ALERT_IN, 60, false);
        // With an in-range threshold of 60, -59 does not alert but -58 does (status 2). -62 keeps
        // the alert and -63 clears it; -40 and 0 leave it clear, and -42 sets it again.
        assertEquals(List.of(0, 0, 2, 2, 0, 0, 0, 2), statuses(-50, -59, -58, -62, -63, -40, 0, -42));
        pxp.setPxpParameters(true, true, RANGE_ALERT_OUT, 60, false);
        // With an out-of-range threshold of 60, -61 does not alert but -62 does (status 3). -58
        // keeps the alert and -57 clears it.
        assertEquals(List.of(0, 0, 3, 3, 0), statuses(-50, -61, -62, -58, -57));
        pxp.setPxpParameters(true, false, RANGE_ALERT_OUT, 60, false);
        // With the second flag false, -64 raises nothing, even though it lies past the out
        // threshold.
        assertEquals(List.of(0), statuses(-64));
        Watch.waitFor(() -> states.size() >= 6);
        // There is one broadcast per change of status: 2, 0, 2 from the first run, then 0 as the
        // second run starts clear, then 3 and 0. The third run adds none.
        assertEquals(List.of(2, 0, 2, 0, 3, 0), states);
    }

    /**
     * Feeds each reading to the service in order and records the alert status after each one.
     */
    private List<Integer> statuses(int... readings) {
        List<Integer> statuses = new ArrayList<>();
        for (int rssi : readings) {
            pxp.processSetRssiAndCheckRangeAlert(rssi);
            statuses.add(pxp.alertStatus);
        }
        return statuses;
    }

    @Test
    public void dropAlertWaitsOneSecondAndReconnectCancelsOrClearsIt() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        WearableClientProfileManager.getWearableClientProfileManager().connect(app, device);
        pxp.setPxpParameters(false, true, RANGE_ALERT_IN, 60, true);
        // The drop checks need the service's handler, so this waits until it exists.
        Watch.waitFor(() -> pxp.handler != null);
        drop(device, 1000); // polling off: no alert
        pxp.setPxpParameters(true, true, RANGE_ALERT_IN, 60, true);
        drop(device, 999); // back in time: none
        // Only a full second of disconnection raises state 1, and the reconnect after it
        // broadcasts 0.
        drop(device, 1000);
        link(device, 2);
        Watch.waitFor(() -> states.size() >= 2);
        assertEquals(List.of(1, 0), states);
    }

    /**
     * Connects, then disconnects, waiting for each state, then moves the main looper clock forward
     * by ms.
     */
    private void drop(BluetoothDevice device, int ms) {
        link(device, 2);
        link(device, 0);
        idleFor(ms);
    }

    private void link(BluetoothDevice device, int state) {
        shadowOf(device).simulateGattConnectionChange(0, state);
        // Waits until the service has taken the new state before the next step.
        Watch.waitFor(() -> pxp.connectionState == state);
    }
}
