/*
 * Checks that the firmware-update controller frames its commands onto the watch link and reports
 * back link states, progress and replies through a registered callback. Every test registers the
 * one callback below on the controller instance returned by getInstance and unregisters it at the
 * end. Messages written to the watch are read as text: tag, tag, two numbers, payload length, then
 * the payload. Replies are pushed the other way and checked in the order the callback heard them.
 */
package com.mediatek.ctrl.fota.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.jalrarel.main.MainService;
import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FotaControllerTest {
    /**
     * Holds link states as "state N" and every reply string in arrival order, so one list shows
     * states and replies interleaved.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Holds the fractions passed to onProgress, one entry per report.
     */
    private final List<Float> progress = new ArrayList<Float>();

    private final IFotaControllerCallback callback = new IFotaControllerCallback() {
        public void onConnectionStateChange(int state) {
            heard.add("state " + state);
        }

        public void onProgress(float fraction) {
            progress.add(fraction);
        }

        public void onReceivedCallback(String result) {
            heard.add(result);
        }
    };

    @Test
    public void versionRequestIsAnsweredThroughTheCallback() throws Exception {
        FotaController fota = FotaController.getInstance();
        fota.registerControllerCallback(callback);
        Watch watch = Watch.connect();
        fota.sendGetVersionCmd(1);
        // Version type 1 sends the payload getUBINVersion, and its 14 characters are the length
        // field, so changing the payload means changing the number too.
        assertEquals("fota_bt_ver fota_bt_ver 0 0 14 getUBINVersion", watch.read());
        // A request that fits in one write reports progress only once, straight at 1.0.
        assertEquals(Arrays.asList(1.0f), progress);

        watch.send("fota_bt_ver fota_bt_ver 0 0 5 1.0.7");
        watch.close();
        // Closing the watch side produces state 5, and waiting for it completes the list before it
        // is compared.
        Watch.waitFor(() -> heard.contains("state 5"));
        // Both connection states arrive before the reply, which is passed on whole, header
        // included.
        assertEquals(Arrays.asList("state 2", "state 3", "fota_bt_ver fota_bt_ver 0 0 5 1.0.7", "state 5"), heard);
        fota.unregisterControllerCallback(callback);
    }

    @Test
    public void firmwareGoesOutWithItsHeaderAndOnlyTaggedRepliesAreHeard() throws Exception {
        FotaController fota = FotaController.getInstance();
        fota.registerControllerCallback(callback);
        Watch watch = Watch.connect();
        // Larger than the link writes at once: the progress rises in steps to the whole.
        byte[] packet = new byte[3000];
        Arrays.fill(packet, (byte) 'x');
        // The send runs on its own thread so this thread can read the watch side while the 3000
        // bytes are still going out.
        new Thread(() -> fota.sendFirmwareData(FotaController.DATA_CMD_CODE, 1, packet)).start();
        // The data code with type 1 gives the fota_ubin tag, 1 in the third field and the full
        // 3000 as the length, all in one message.
        assertEquals("fota_ubin fota_ubin 1 0 3000 " + new String(packet), watch.read());
        Watch.waitFor(() -> progress.size() == 3);
        // The first two reports are partial and rising, and the last is exactly 1.0.
        assertTrue(progress.get(0) < progress.get(1) && progress.get(2) == 1.0f);

        // The end code with type 4 switches to the fota_fbin tag with 2 in the third field; type 0
        // below gives getVersion, length 10.
        fota.sendFirmwareData(FotaController.END_CMD_CODE, 4, "ab".getBytes());
        assertEquals("fota_fbin fota_fbin 2 0 2 ab", watch.read());
        fota.sendGetVersionCmd(0);
        assertEquals("fota_bt_ver fota_bt_ver 0 0 10 getVersion", watch.read());

        // Each pair is a command code and a type that must be refused with
        // IllegalArgumentException.
        for (int[] bad : new int[][] {{0x0d, 0}, {FotaController.BEGIN_CMD_CODE, 2}}) {
            try {
                fota.sendFirmwareData(bad[0], bad[1], new byte[1]);
                fail("sent with which " + bad[0] + ", type " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            fota.sendGetVersionCmd(5);
            fail("asked for version type 5");
        } catch (IllegalArgumentException expected) {
        }

        // A fota tag only in word 0, and a message shorter than five words, are dropped.
        watch.send("fota_ubin other 0 0 1 a");
        watch.send("fota_ubin fota_ubin 0");
        // Word 1 carries the fota tag here, so this message reaches the callback even though word
        // 0 is another tag.
        watch.send("mtk_noti fota_dpack 0 0 1 b");
        watch.close();
        Watch.waitFor(() -> heard.contains("state 5"));
        assertEquals(Arrays.asList("state 2", "state 3", "mtk_noti fota_dpack 0 0 1 b", "state 5"), heard);
        // Nothing was written back to the watch for any of the three messages.
        assertEquals(0, watch.available());
        fota.unregisterControllerCallback(callback);
    }

    @Test
    public void aWatchOutOfReachIsNeverReportedLostAndNothingIsSent() throws Exception {
        FotaController fota = FotaController.getInstance();
        fota.registerControllerCallback(callback);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Watch.ADDRESS);
        // Opens and closes an RFCOMM socket to the watch address on the standard Serial Port
        // Profile UUID before the service starts.
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        Robolectric.buildService(MainService.class, new Intent().putExtra(MainService.EXTRA_ADDRESS, Watch.ADDRESS))
                .create().startCommand(0, 1);
        Watch.waitFor(() -> heard.contains("state 2"));
        fota.sendGetVersionCmd(1);
        // The pause and the idled main looper give any delayed state report or send the chance to
        // run before the checks.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Only state 2 is heard, with no state 5 and no progress.
        assertEquals(Arrays.asList("state 2"), heard);
        assertTrue(progress.isEmpty());
        fota.unregisterControllerCallback(callback);
    }
}
