/*
 * Checks the find-me server. The phone hosts an Immediate Alert service whose Alert Level the
 * watch writes, and that value drives an alerter that vibrates and plays a sound. The server
 * exists only while Bluetooth is on, and the alerter stops when audio focus is lost or refused.
 * The last test uses the shadow's recorded responses to check how writes and reads with offsets
 * are answered.
 */
package com.mediatek.pxpfmp;

import static android.bluetooth.BluetoothAdapter.*;
import static com.mediatek.pxpfmp.BlePxpFmpConstants.*;
import static com.mediatek.pxpfmp.WatchGattLog.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindMeServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));

    public FindMeServerTest() {
        // Reports every data source with a 300 ms duration and no preparation delay, so the
        // alerter's player can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The player throws in a wrong state, as a device's does.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
    }

    /**
     * Sets the adapter, broadcasts the matching state change, then idles the main looper so the
     * receivers have run before the caller checks.
     */
    private void bluetooth(boolean on) {
        shadowOf(getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, on ? STATE_ON : STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothGattCharacteristic alertLevel(FmpGattServer fmp) {
        // The gattServer field is read afresh on each call, so after a restart this finds the
        // newly built service.
        return fmp.gattServer.getService(uuid(IAS)).getCharacteristic(uuid(0x2a06));
    }

    @Test
    public void watchWritesAlertLevelAndBluetoothTogglesServer() throws Exception {
        var watch = Watch.connect();
        var fmp = FmpGattServer.getInstance(app);
        var server = fmp.gattServer;

        // A write of level 2 from the watch starts both vibration and playback; level 0 stops
        // both.
        shadowOf(server).notifyOnCharacteristicWriteRequest(watch.device, 1, alertLevel(fmp), false, false, 0, new byte[] {2});
        assertTrue(vibrator.isVibrating() && fmp.alerter.mediaPlayer.isPlaying());
        shadowOf(server).notifyOnCharacteristicWriteRequest(watch.device, 2, alertLevel(fmp), false, false, 0, new byte[] {0});
        assertFalse(vibrator.isVibrating() || fmp.alerter.mediaPlayer.isPlaying());

        bluetooth(false);
        assertTrue(shadowOf(server).isClosed());
        // Turning Bluetooth off closes the old server and clears the field; turning it on builds a
        // new one.
        assertNull(fmp.gattServer);
        bluetooth(true);
        assertNotNull(alertLevel(fmp));
    }

    @Test
    public void alerterRestartsStopsAndYieldsToFocus() {
        var alerter = new DefaultAlerter(app);
        // Level 3 is refused: alert returns false and nothing starts.
        assertFalse(alerter.alert(3) || vibrator.isVibrating());
        assertTrue(alerter.alert(FMP_LEVEL_MILD) && alerter.alert(FMP_LEVEL_HIGH));
        // A new level restarts the alert, and NO followed by HIGH starts it again, leaving the
        // player playing.
        assertTrue(alerter.alert(FMP_LEVEL_NO) && alerter.alert(FMP_LEVEL_HIGH));
        assertTrue(alerter.mediaPlayer.isPlaying());

        // A transient focus loss stops sound and vibration alike.
        alerter.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(vibrator.isVibrating() || alerter.mediaPlayer.isPlaying());
        shadowOf(alerter.audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // When focus is refused, alert reports false and starts neither sound nor vibration.
        assertFalse(alerter.alert(FMP_LEVEL_HIGH) || alerter.mediaPlayer.isPlaying() || vibrator.isVibrating());
        shadowOf(alerter.audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(alerter.alert(FMP_LEVEL_HIGH));
    }

    @Test
    public void requestsAreAnsweredWithinTheValue() {
        shadowOf(getDefaultAdapter()).setEnabled(true);
        var watch = getDefaultAdapter().getRemoteDevice(Watch.ADDRESS);
        var fmp = FmpGattServer.getInstance(app);
        var callback = shadowOf(fmp.gattServer).getGattServerCallback();
        BluetoothGattCharacteristic level = alertLevel(fmp);

        // The arguments after the characteristic are prepared-write, response-needed, offset and
        // value.
        callback.onCharacteristicWriteRequest(watch, 1, level, false, false, 0, new byte[] {0});
        // A write at offset 1 extends the value to {0, 5}. The offset-3 write lies past its length
        // and the prepared write of 2 is not applied, so the value stays {0, 5}.
        callback.onCharacteristicWriteRequest(watch, 2, level, false, true, 1, new byte[] {5});
        callback.onCharacteristicWriteRequest(watch, 3, level, false, true, 3, new byte[] {2});
        callback.onCharacteristicWriteRequest(watch, 4, level, true, true, 0, new byte[] {2});
        assertArrayEquals(new byte[] {0, 5}, level.getValue());
        // None of these writes started an alert.
        assertFalse(vibrator.isVibrating());

        for (int offset = 1; offset <= 3; offset++) {
            callback.onCharacteristicReadRequest(watch, 4 + offset, offset, level);
        }
        // The first write needed no response, so the three write responses come first: {5}, null
        // for offset 3, and the echoed {2} of the prepared write. The reads then give the tail
        // {5}, an empty array at offset 2 (equal to the length), and null past it.
        assertEquals(List.of("[5]", "null", "[2]", "[5]", "[]", "null"),
                shadowOf(fmp.gattServer).getResponses().stream().map(Arrays::toString).toList());
    }
}
