/*
 * Handles one event per start command. Acceptance opens the offered package and posts a Download
 * on the main-thread handler. Each run copies about a hundredth of the file (a 250-byte file takes
 * 3 bytes per run) and broadcasts progress only when the whole percent changes. It then reposts
 * itself until every byte is copied and reports the target path. A cancel flag makes the next run
 * close both streams and report cancellation.
 */
package com.redbend.client;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.redbend.app.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in (stubs/) for the update service of the device-management client library, which no
 * registry serves. Accepting downloads the offered package of ClientService's server folder to
 * files/update.pkg in steps, one every STEP_MS, and reports each new percent; cancelling stops
 * the download, or declines the offer before one; the two end-of-update events end the service.
 */
public class BasicService extends Service {
    private static final String TAG = "DmBasicService";
    private static final int STEP_MS = 10;
    private static final int STEPS = 100;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** The download under way; the events of one update may reach different instances. */
    private static Download download = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String name = Event.fromIntent(intent).getName();
            Log.i(TAG, "event " + name);
            if ("DMA_MSG_SCOMO_ACCEPT".equals(name)) {
                download = new Download(ClientService.offeredPackage(this), new File(getFilesDir(), "update.pkg"));
                handler.postDelayed(download, STEP_MS);
            } else if ("DMA_MSG_SCOMO_CANCEL".equals(name) && download != null) {
                download.cancelled = true;
            } else if ("DMA_MSG_SCOMO_CANCEL".equals(name)) {
                // No download yet: the offer awaiting acceptance is declined.
                ClientService.sendEvent(this, new Event("DMA_MSG_DL_CANCELLED"));
            } else if ("DMA_MSG_INT_SMM_STARTED".equals(name) || "DMA_MSG_CYTEDOR_DUMMY".equals(name)) {
                stopSelf();
            }
        } catch (IOException e) {
            Log.e(TAG, "bad event: " + e);
            ClientService.sendEvent(this, new Event("DMA_MSG_SESS_ERROR"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Download implements Runnable {
        private final File target;
        private final long size;
        private final FileInputStream in;
        private final FileOutputStream out;
        private long copied = 0;
        private int percent = 0;
        volatile boolean cancelled = false;

        Download(File source, File target) throws IOException {
            this.target = target;
            size = source.length();
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
        }

        public void run() {
            try {
                if (cancelled) {
                    finish(new Event("DMA_MSG_DL_CANCELLED"));
                    return;
                }
                byte[] step = new byte[(int) Math.max(1, (size + STEPS - 1) / STEPS)];
                int count = in.read(step);
                if (count > 0) {
                    out.write(step, 0, count);
                    copied += count;
                }
                int newPercent = (size == 0) ? 100 : (int) (copied * 100 / size);
                if (newPercent != percent) {
                    percent = newPercent;
                    ClientService.sendEvent(BasicService.this,
                            new Event("DMA_MSG_DL_PROGRESS").addVar("percent", String.valueOf(percent)));
                }
                if (copied < size) {
                    handler.postDelayed(this, STEP_MS);
                } else {
                    finish(new Event("DMA_MSG_DL_DONE").addVar("file", target.getPath()));
                }
            } catch (IOException e) {
                finish(new Event("DMA_MSG_NET_ERROR"));
            }
        }

        private void finish(Event event) {
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
            download = null;
            ClientService.sendEvent(BasicService.this, event);
        }
    }
}
