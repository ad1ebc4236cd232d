/*
 * Parses each broadcast into an Event, picks a branch by the event's name, sets a new flow state
 * and posts one message to the handler given to setUiHandler. The flow goes from idle to checking
 * on session start, to found when a package is offered and to downloading on progress. Every other
 * event, unknown names included, returns it to idle. Package details and the downloaded file are
 * written into the one static GmFotaService, which getFotaService returns and which travels as the
 * message object on success. Messages are dropped until setUiHandler has been called.
 */
package com.cytedor.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cytedor.fota.GmFotaService;
import com.redbend.app.Event;

import java.io.File;
import java.io.IOException;

/**
 * Takes the device-management client's events, which reach it through the manifest, follows the
 * update flow and turns the events into the UI handler's messages, with the codes GmFotaService's
 * switch reads: -3 progress, -1 network error, 2 success, 1 download percent, -4 debug text, and
 * 0 for a system error.
 */
public class GmBasicHandler extends BroadcastReceiver {
    private static final String TAG = "GmBasicHandler";

    public static final int MSG_PROGRESS = -3;
    public static final int MSG_NET_ERROR = -1;
    public static final int MSG_SUCCESS = 2;
    public static final int MSG_DOWNLOADING = 1;
    public static final int MSG_DEBUG = -4;
    public static final int MSG_SYS_ERROR = 0;

    /**
     * Values for flowState; cancelAvailable and flowIsRunning answer from them alone.
     */
    private static final int FLOW_IDLE = 0;
    private static final int FLOW_CHECKING = 1;
    /** A package was found and awaits acceptance. */
    private static final int FLOW_FOUND = 2;
    private static final int FLOW_DOWNLOADING = 3;

    public static boolean waitForStop = false;
    public static boolean cancelCalled = false;
    public static boolean rebooting = false;

    /**
     * One service object for the process: each event that carries package data overwrites its
     * fields, so readers always see the latest package found.
     */
    private static final GmFotaService fotaService = new GmFotaService();
    private static GmFotaService.IGmFotaCallBack usrCallback = null;
    private static Handler uiHandler = null;
    /**
     * Written only by report, so it always matches the last event handled. For example, after
     * DMA_MSG_DL_PROGRESS it is 3 and cancelAvailable returns true.
     */
    private static int flowState = FLOW_IDLE;

    public static GmFotaService getFotaService() {
        return fotaService;
    }

    public static void setProcessListener(GmFotaService.IGmFotaCallBack callback) {
        usrCallback = callback;
    }

    public static GmFotaService.IGmFotaCallBack getUsrCallback() {
        return usrCallback;
    }

    public static void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    public static boolean cancelAvailable() {
        return flowState == FLOW_FOUND || flowState == FLOW_DOWNLOADING;
    }

    public static boolean flowIsRunning() {
        return flowState != FLOW_IDLE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Event event;
        try {
            event = Event.fromIntent(intent);
        } catch (IOException e) {
            Log.e(TAG, "unreadable event: " + e);
            report(FLOW_IDLE, MSG_SYS_ERROR, null);
            return;
        }
        String name = event.getName();
        Log.i(TAG, "event " + name);
        if ("DMA_MSG_SESS_STARTED".equals(name)) {
            // A new session clears any earlier cancel request.
            cancelCalled = false;
            report(FLOW_CHECKING, MSG_PROGRESS, null);
        } else if ("DMA_MSG_NET_ERROR".equals(name)) {
            report(FLOW_IDLE, MSG_NET_ERROR, null);
        } else if ("DMA_MSG_SCOMO_FOUND".equals(name)) {
            fotaService.dlVer = event.getVar("version");
            fotaService.dlRn = event.getVar("releaseNotes");
            fotaService.dlRnUri = event.getVar("releaseNotesUri");
            fotaService.dlSize = event.getVar("size");
            report(FLOW_FOUND, MSG_SUCCESS, fotaService);
        } else if ("DMA_MSG_SCOMO_NONE".equals(name)) {
            report(FLOW_IDLE, MSG_SUCCESS, null);
        } else if ("DMA_MSG_DL_PROGRESS".equals(name)) {
            // The percent text becomes an Integer, so the handler gets, for example, 42 as the
            // object of a code 1 message.
            report(FLOW_DOWNLOADING, MSG_DOWNLOADING, Integer.valueOf(event.getVar("percent")));
        } else if ("DMA_MSG_DL_DONE".equals(name)) {
            fotaService.dlDpFile = new File(event.getVar("file"));
            // Set before the message is posted, so code that handles the message reads it as true.
            rebooting = true;
            report(FLOW_IDLE, MSG_SUCCESS, fotaService);
        } else if ("DMA_MSG_DL_CANCELLED".equals(name)) {
            report(FLOW_IDLE, MSG_DEBUG, "download cancelled");
        } else {
            // Any other event name ends the flow and is passed on as the object of a system error.
            report(FLOW_IDLE, MSG_SYS_ERROR, name);
        }
    }

    private static void report(int newFlowState, int what, Object obj) {
        // The state changes even when no handler is set, so the flow queries stay correct without
        // a UI.
        flowState = newFlowState;
        if (uiHandler != null) {
            uiHandler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
