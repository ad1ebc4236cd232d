/*
 * Subclasses call init to join a static set. A single static Link thread owns the socket, reads
 * framed messages and posts each one to the main thread, where dispatch hands it to the
 * controllers whose tags match. send writes from the caller's thread straight to the link's output
 * and locks that stream, so messages from different controllers do not interleave. connect, close
 * and the link's own state changes all take the class lock, so a link replaced while still
 * connecting stops before it publishes its output.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base of the controllers that talk to the watch, and their one shared link to it: an RFCOMM
 * connection over the serial port profile. On the wire every message is framed as a 4-byte
 * big-endian length followed by that many bytes (the command header, then the data), so the
 * reader can split the stream. Link states and incoming messages reach the initialised
 * controllers on the main thread: 2 connecting, 3 connected, 5 lost or closed.
 */
public class Controller {
    private static final String TAG = "[wearable]Controller";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    protected static final int STATE_CONNECTING = 2;
    protected static final int STATE_CONNECTED = 3;
    protected static final int STATE_DISCONNECTED = 5;
    private static final int CHUNK_SIZE = 1024;

    /**
     * Copy-on-write, so the main thread can iterate while init or tearDown run on other threads.
     */
    private static final CopyOnWriteArraySet<Controller> controllers = new CopyOnWriteArraySet<Controller>();
    /**
     * All state and message callbacks run on this thread, never on the link thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so send sees the current link without the class lock; null when no link is open.
     */
    private static volatile Link link = null;

    private final String name;
    private final int cmdType;
    /**
     * Replaced whole by setReceiverTags; dispatch reads it on the main thread.
     */
    private HashSet<String> receiverTags = new HashSet<String>();

    public Controller(String name, int cmdType) {
        this.name = name;
        this.cmdType = cmdType;
    }

    public HashSet<String> getReceiverTags() {
        return receiverTags;
    }

    public void setReceiverTags(HashSet<String> tags) {
        receiverTags = tags;
    }

    /**
     * Joins the link: from now on this controller gets link states and the messages for its tags.
     */
    public void init() {
        controllers.add(this);
    }

    public void tearDown() {
        controllers.remove(this);
    }

    protected void onConnectionStateChange(int state) {
        Log.d(TAG, name + " onConnectionStateChange: " + state);
    }

    protected void onProgress(float progress) {
    }

    protected void onReceive(byte[] data) {
        Log.d(TAG, name + " onReceive: " + data.length + " bytes");
    }

    /**
     * Writes the command header followed by the data to the watch as one message. The fraction
     * written so far goes to onProgress as the message is written.
     */
    public void send(String command, byte[] data, boolean isDataRaw, boolean isMoreFragment, int reserved)
            throws IOException {
        // Read once, so the link cannot change between the check and the write.
        Link current = link;
        // output is set only after the socket connects, so a send during state 2 throws.
        if (current == null || current.output == null) {
            throw new IOException("no link to the watch");
        }
        byte[] header = command.getBytes();
        // For example, a 25-byte header and 12 data bytes give a 37-byte message, sent as the int
        // 37 followed by the 37 bytes.
        byte[] message = new byte[header.length + data.length];
        System.arraycopy(header, 0, message, 0, header.length);
        System.arraycopy(data, 0, message, header.length, data.length);
        Log.d(TAG, name + " send: " + command + "(" + data.length + " bytes, type " + cmdType + ")");
        // One writer at a time per stream, so a length prefix and its bytes stay together.
        synchronized (current.output) {
            current.output.writeInt(message.length);
            for (int offset = 0; offset < message.length; offset += CHUNK_SIZE) {
                int count = Math.min(CHUNK_SIZE, message.length - offset);
                current.output.write(message, offset, count);
                // For example, a 2500-byte message reports 0.4096, then 0.8192, then 1.0.
                onProgress((float) (offset + count) / message.length);
            }
            current.output.flush();
        }
    }

    /**
     * Opens the link to the watch, replacing the one before.
     */
    public static void connect(BluetoothDevice device) {
        Link newLink;
        synchronized (Controller.class) {
            // The old link is ended under the same lock, so at most one link is ever published.
            close();
            newLink = new Link(device);
            link = newLink;
        }
        // Started outside the lock, since the thread takes the lock itself.
        newLink.start();
    }

    /**
     * Ends the link through Link.end, which clears the static field; does nothing when no link
     * exists.
     */
    public static synchronized void close() {
        if (link != null) {
            link.end();
        }
    }

    /**
     * Posted, so controllers get states on the main thread in the order they were posted.
     */
    private static void postState(final int state) {
        mainHandler.post(new Runnable() {
            public void run() {
                for (Controller controller : controllers) {
                    controller.onConnectionStateChange(state);
                }
            }
        });
    }

    private static class Link extends Thread {
        private final BluetoothDevice device;
        private BluetoothSocket socket;
        private volatile DataOutputStream output;
        /**
         * open and connected are read and written only under the class lock.
         */
        private boolean open = true;
        private boolean connected = false;

        Link(BluetoothDevice device) {
            super("WearableLink");
            this.device = device;
            setDaemon(true);
        }

        public void run() {
            // Every attempt posts 2; one that fails before connecting posts no 5.
            postState(STATE_CONNECTING);
            try {
                BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                synchronized (Controller.class) {
                    // Another connect or close may have ended this link meanwhile; then the thread
                    // stops here.
                    if (!open) {
                        return;
                    }
                    // Stored so that end can close it and break a blocking connect or read.
                    socket = newSocket;
                }
                // The blocking connect runs outside the lock, so close is not held up by it.
                newSocket.connect();
                DataInputStream input = new DataInputStream(newSocket.getInputStream());
                synchronized (Controller.class) {
                    if (!open) {
                        return;
                    }
                    // Output is published only while still open, under the lock, so a replaced
                    // link never becomes sendable.
                    output = new DataOutputStream(newSocket.getOutputStream());
                    connected = true;
                    Log.i(TAG, "connected to " + device.getAddress());
                    postState(STATE_CONNECTED);
                }
                while (true) {
                    // Each frame's length prefix sizes the buffer. For example, a prefix of 5
                    // takes the next five bytes as one message.
                    final byte[] message = new byte[input.readInt()];
                    input.readFully(message);
                    // A new buffer per frame, so posting it needs no copy.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            dispatch(message);
                        }
                    });
                }
            } catch (IOException e) {
                // Any read or connect failure ends the loop, including the socket closed by end.
                Log.w(TAG, "link ended: " + e);
            }
            synchronized (Controller.class) {
                // The lock is taken here because end expects it to be held.
                end();
            }
        }

        /**
         * Called with the class lock held. Only a link that was connected tells the controllers
         * it is lost, once, so that states 3 and 5 come in pairs.
         */
        private void end() {
            // A second call does nothing, so ending from both close and the thread is harmless.
            if (!open) {
                return;
            }
            open = false;
            // The field is cleared only if it still points here, so an old link ending does not
            // drop its replacement.
            if (link == this) {
                link = null;
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
            if (connected) {
                postState(STATE_DISCONNECTED);
            }
        }
    }

    /**
     * A message goes to each controller whose receiver tags hold its first or second word.
     */
    private static void dispatch(byte[] message) {
        // Split into at most three parts, so the first two words are the header's sender and
        // receiver and the rest stays whole.
        String[] words = new String(message).split(" ", 3);
        for (Controller controller : controllers) {
            HashSet<String> tags = controller.getReceiverTags();
            if (tags.contains(words[0]) || (words.length > 1 && tags.contains(words[1]))) {
                controller.onReceive(message);
            }
        }
    }
}
