/*
 * Starts the app and lets it run without asserting anything; the address falls back to
 * Watch.ADDRESS when the watch.address property is unset.
 */
package com.jalrarel.main;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, its host here, for the watch given by -Dwatch.address (see
 * README). The host's part: Bluetooth on, a length for the alarm sound its player reads, the
 * service the application starts created with the watch's address, and the main looper run for
 * two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Takes the start intent the application queued when it was created.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        start.putExtra(MainService.EXTRA_ADDRESS, System.getProperty("watch.address", Watch.ADDRESS));
        Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
        // Forty rounds of 50 ms give two seconds of wall time, idling the main looper each round
        // so work posted from other threads runs.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
