/*
 * Checks the find-me client. Once it is connected and the watch's services are found, a find
 * request writes an alert level to the watch's Immediate Alert service and moves the shared
 * find-me status. The status register is one shared instance, so each step reads the status the
 * one before left. Writes reaching the watch are read from a WatchGattLog as "service=level".
 */
package com.mediatek.pxpfmp;

import static com.mediatek.pxpfmp.PxpFmStatusRegister.*;
import static com.mediatek.pxpfmp.WatchGattLog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.jalrarel.main.Watch;
import com.mediatek.wearableProfiles.WearableClientProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindMeClientTest {
    private final PxpFmStatusRegister status = PxpFmStatusRegister.getInstance();

    @Test
    public void findTargetWritesAlertLevelOnceDiscovered() throws Exception {
        var watch = Watch.connect();
        // The log takes over the GATT callback and offers Immediate Alert before the connection
        // change below.
        var log = new WatchGattLog(shadowOf(watch.device).getBluetoothGatts().get(0), IAS);

        // Status 0 with new state 2 is a successful connect in BluetoothProfile terms, and it puts
        // the status at NORMAL.
        shadowOf(watch.device).simulateGattConnectionChange(0, 2);
        assertEquals(FIND_ME_STATUS_NORMAL, status.getFindMeStatus());
        LocalBluetoothLEManager.getInstance(RuntimeEnvironment.getApplication()).findTargetDevice(2);
        // Level 2 goes out as one write to service 1802.
        assertEquals(List.of("1802=2"), log.writes);
        assertEquals(FIND_ME_STATUS_USING, status.getFindMeStatus());
    }

    @Test
    public void statusFollowsLinkAndLevelAndRefusedWritesDoNotStall() {
        var client = FmpGattClient.getInstance();
        var device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        WearableClientProfileManager.getWearableClientProfileManager().connect(RuntimeEnvironment.getApplication(), device);
        var gatt = shadowOf(device).getBluetoothGatts().get(0);
        // This watch offers only Tx Power, so connecting leaves find-me DISABLED even though the
        // status was set to NORMAL first.
        var log = new WatchGattLog(gatt, TX_POWER);
        status.setFindMeStatus(FIND_ME_STATUS_NORMAL);
        shadowOf(device).simulateGattConnectionChange(0, 2);
        assertEquals(FIND_ME_STATUS_DISABLED, status.getFindMeStatus());

        // The second log wraps the first one's callback, so writes still pass through log and are
        // recorded there.
        new WatchGattLog(gatt, IAS); // the watch now offers Immediate Alert
        shadowOf(device).simulateGattConnectionChange(0, 2);
        assertEquals(FIND_ME_STATUS_NORMAL, status.getFindMeStatus());
        // MILD writes level 1 and marks the status USING, while NO writes 0 and returns it to
        // NORMAL.
        client.findTarget(BlePxpFmpConstants.FMP_LEVEL_MILD);
        assertEquals(FIND_ME_STATUS_USING, status.getFindMeStatus());
        client.findTarget(BlePxpFmpConstants.FMP_LEVEL_NO);
        assertEquals(FIND_ME_STATUS_NORMAL, status.getFindMeStatus());

        // A write the stack refuses gets no callback: the next one goes out all the same.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        client.findTarget(2);
        shadowOf(gatt).setWriteCharacteristicResult(0);
        client.findTarget(1);
        // A failed connect changes nothing; a drop, lost with a timeout status, disables find-me
        // and stops the writes.
        shadowOf(device).simulateGattConnectionChange(133, 2);
        assertEquals(FIND_ME_STATUS_USING, status.getFindMeStatus());
        shadowOf(device).simulateGattConnectionChange(8, 0);
        assertEquals(FIND_ME_STATUS_DISABLED, status.getFindMeStatus());
        client.findTarget(2);
        assertEquals(FIND_ME_STATUS_DISABLED, status.getFindMeStatus());
        // The list is level 1, then 0, then the 1 written after the refused write; the findTarget
        // after the drop adds nothing.
        assertEquals(List.of("1802=1", "1802=0", "1802=1"), log.writes);
    }
}
