package com.redbend.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in (stubs/) for the boot receiver of the device-management client library, which no
 * registry serves: it reports the update's result, files/result, to the server folder of
 * ClientService.
 */
public class DmcBootReceiver extends BroadcastReceiver {
    private static final String TAG = "DmcBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        File result = new File(context.getFilesDir(), "result");
        File server = ClientService.serverDir(context);
        if (!result.isFile() || !server.isDirectory()) {
            return;
        }
        try {
            FileInputStream in = new FileInputStream(result);
            FileOutputStream out = new FileOutputStream(new File(server, "result"));
            byte[] buffer = new byte[(int) result.length()];
            int count = in.read(buffer);
            out.write(buffer, 0, Math.max(count, 0));
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "report failed: " + e);
        }
    }
}
