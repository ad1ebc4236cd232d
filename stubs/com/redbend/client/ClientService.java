package com.redbend.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.redbend.app.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in (stubs/) for the session service of the device-management client library, which no
 * registry serves. The management server is not rebuilt either: it is played by a folder under
 * the app's files dir, files/dm_server, whose offer is the package file update.pkg with
 * offer.properties beside it (version, releaseNotes, releaseNotesUri). A started session reports
 * that folder's offer to the app; no package means no update, no folder a network error.
 */
public class ClientService extends Service {
    private static final String TAG = "DmClientService";
    static final String PERMISSION = "com.redbend.permission.EVENT_INTENT";

    static File serverDir(Context context) {
        return new File(context.getFilesDir(), "dm_server");
    }

    static File offeredPackage(Context context) {
        return new File(serverDir(context), "update.pkg");
    }

    /**
     * Broadcasts the event to the app's own receivers.
     */
    static void sendEvent(Context context, Event event) {
        Intent intent = event.createIntent();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, PERMISSION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Log.i(TAG, "session for " + new Event(intent.getByteArrayExtra("serviceStartMsg")).getName());
            sendEvent(this, new Event("DMA_MSG_SESS_STARTED"));
            File pkg = offeredPackage(this);
            if (!serverDir(this).isDirectory()) {
                sendEvent(this, new Event("DMA_MSG_NET_ERROR"));
            } else if (!pkg.isFile()) {
                sendEvent(this, new Event("DMA_MSG_SCOMO_NONE"));
            } else {
                Properties offer = new Properties();
                FileInputStream in = new FileInputStream(new File(serverDir(this), "offer.properties"));
                offer.load(in);
                in.close();
                sendEvent(this, new Event("DMA_MSG_SCOMO_FOUND")
                        .addVar("version", offer.getProperty("version"))
                        .addVar("releaseNotes", offer.getProperty("releaseNotes"))
                        .addVar("releaseNotesUri", offer.getProperty("releaseNotesUri"))
                        .addVar("size", String.valueOf(pkg.length())));
            }
        } catch (IOException e) {
            Log.e(TAG, "session failed: " + e);
            sendEvent(this, new Event("DMA_MSG_SESS_ERROR"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
