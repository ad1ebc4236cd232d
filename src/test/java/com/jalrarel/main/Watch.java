/*
 * Builds the watch side of the Bluetooth link for tests: the constructor clears any link left from
 * an earlier test, enables the adapter, takes the socket shadow for the watch's address and starts
 * MainService, and connect() then waits for the first frame. Frames in both directions are a
 * four-byte big-endian length followed by the message bytes; read() takes them from the socket's
 * output sink, and send() writes them into its input feeder. waitFor() is the shared polling loop
 * that keeps the main looper moving while waiting.
 */
package com.jalrarel.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.mediatek.ctrl.music.RemoteMusicController;
import com.mediatek.wearable.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays the watch through Robolectric's Bluetooth shadows, and the host's part: it starts
 * MainService with the watch's address, as the app's start intent asks.
 */
public class Watch {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    public final ServiceController<MainService> service;
    private final ShadowBluetoothSocket socket;
    /** The first message of the link. */
    public String greeting;

    private Watch() throws IOException {
        // A link an earlier test left open ends without the music controller, whose receiver
        // was registered with that test's application.
        RemoteMusicController.getInstance().tearDown();
        Controller.close();
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm player of the find-me server reads its sound as a 300 ms clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
        // Takes the intent the application queued at startup, so only one Watch can be built per
        // application.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MainService.class, start.putExtra(MainService.EXTRA_ADDRESS, ADDRESS));
        service.create().startCommand(0, 1);
    }

    /**
     * Starts the app's link to the watch and waits until it is up, which the music controller's
     * first message tells.
     */
    public static Watch connect() throws IOException {
        Watch watch = new Watch();
        // Reading the first frame both confirms the link and keeps that frame out of later reads.
        watch.greeting = watch.read();
        return watch;
    }

    /**
     * Runs the main looper until the condition holds, for twenty seconds at most (slow machines).
     */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline; the looper is idled before each check so posted work can make the
        // condition true.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The next message the app wrote to the watch.
     */
    public String read() throws IOException {
        // The four bytes are the length prefix; readFully then waits for the whole body.
        waitFor(() -> available() >= 4);
        DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        // Decoded with the platform default charset, the same one send() encodes with.
        return new String(message);
    }

    public int available() {
        try {
            return socket.getOutputStreamSink().available();
        } catch (IOException e) {
            // An unreadable sink counts as empty, so waitFor keeps polling.
            return 0;
        }
    }

    /**
     * Sends a message from the watch and lets the app handle it.
     */
    public void send(String message) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder());
        // The prefix is the byte count, not the character count, matching what read() expects.
        out.writeInt(message.getBytes().length);
        out.write(message.getBytes());
        out.flush();
    }

    /**
     * The watch ends the link.
     */
    public void close() throws IOException {
        // Closing the feeder ends the stream the app reads.
        socket.getInputStreamFeeder().close();
    }
}
