/*
 * Builds the notification payload as text, encodes it, and sends a CommandHeader carrying that
 * byte length, followed by the payload, over the shared watch link. Any send failure, including
 * having no link, is logged and dropped, so the caller is never told.
 */
package com.mediatek.ctrl.notification;

import android.content.Context;
import android.util.Log;

import com.mediatek.ctrl.fota.common.CommandHeader;
import com.mediatek.wearable.Controller;

/**
 * Sends the phone's notifications to the watch. The payload holds the app ID, the package, the
 * ticker, the time and the texts; each text is written as its byte length, a space, the text and
 * a space, so texts with spaces split again, e.g. "3 5 a.b.c 0  1700000000000 1 2 hi ".
 */
public class NotificationController extends Controller {
    private static final String TAG = "AppManager/Noti/Controller";
    private static final String SENDER_TAG = "mtk_noti";
    private static final String RECEIVER_TAG = "noti_apk";

    private static NotificationController instance;

    private NotificationController() {
        // Passes its tag and a command type to Controller, which uses both only in log lines.
        super(TAG, 9);
    }

    /**
     * The context is not kept; one instance serves every caller.
     */
    public static NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    public void sendNotfications(String appID, CharSequence packageName, CharSequence tickerText,
            long when, String[] textList) {
        StringBuilder payload = new StringBuilder();
        payload.append(appID).append(" ");
        appendText(payload, packageName);
        appendText(payload, tickerText);
        payload.append(when).append(" ");
        // A null text list is sent as count 0 with no texts.
        int count = (textList == null) ? 0 : textList.length;
        payload.append(count).append(" ");
        for (int i = 0; i < count; i++) {
            appendText(payload, textList[i]);
        }
        // The length is taken after encoding with the default charset, the same one appendText
        // measures with.
        byte[] data = payload.toString().getBytes();
        CommandHeader header = new CommandHeader();
        header.setSender(SENDER_TAG);
        header.setReceiver(RECEIVER_TAG);
        header.setAction(0);
        header.setReserved(0);
        header.setDataLength(data.length);
        try {
            // The header text and the data go out as one framed message.
            send(header.toString(), data, true, false, 0);
        } catch (Exception e) {
            Log.e(TAG, "sendNotfications failed: " + e);
        }
    }

    private static void appendText(StringBuilder payload, CharSequence text) {
        // A null text is written as length 0 with an empty text, so the field count stays fixed.
        // Lengths are in bytes: "héllo" gives 6 in UTF-8, not 5.
        String value = (text == null) ? "" : text.toString();
        payload.append(value.getBytes().length).append(" ").append(value).append(" ");
    }
}
