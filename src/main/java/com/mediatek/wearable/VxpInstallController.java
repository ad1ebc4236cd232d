/*
 * Sends vxp install, uninstall, delete, status and listing commands to a connected watch, and
 * turns the watch's text replies into listener callbacks. Each send method first adds a one-entry
 * map of name to operation code to the end of a queue. It then builds a space-separated header
 * with storeCommand and sends it through flushCommand. onReceive takes the head of that queue to
 * learn which request a reply answers, so replies must arrive in request order. Listeners live in
 * one static set shared by all callers, and they are also told of connection and progress changes.
 */
package com.mediatek.wearable;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This class sends VXP install or uninstall request to remote watch and get install and uninstall result from remote watch.
*/
public class VxpInstallController extends Controller {
    
    /**
     * Replies are only handled when their first space-separated token equals this tag, and it is
     * also the sender field of every outgoing header.
     */
    private static final String RECEIVER_TAG = "mre_installer";
    /**
     * OP_* values only tag queue entries and pick the reply branch in onReceive; none of them is
     * ever sent to the watch.
     */
    private static final int OP_INSTALL = 2;
    private static final int OP_UNINSTALL = 3;
    private static final int OP_GET_STATUS = 4;
    private static final int OP_UNINSTALL_ALL = 5;
    private static final int OP_DELETE = 6;
    private static final int OP_GET_ALL = 7;
    private static final int RESULT_INSTALL_OK = 1;

    private static final String TARGET_NAME = "smartwatch";
    /**
     * CMD_* values go out as the action field and as the first body token, and some are also
     * compared against reply codes; RESULT_* values are only compared against the reply code in
     * parts[1].
     */
    private static final int CMD_GET_STATUS = -2;
    private static final int CMD_INSTALL_TINY = -3;
    private static final int CMD_UNINSTALL = -1;
    private static final int RESULT_UNINSTALL_FAILED = -101;
    private static final int RESULT_UNINSTALL_DONE = 3;
    private static final int CMD_UNINSTALL_ALL = -4;
    private static final int RESULT_UNINSTALL_ALL_FAILED = -104;
    private static final int CMD_DELETE = -6;
    private static final int RESULT_DELETE_FAILED = -106;
    private static final String TAG = "[wearable]VxpInstallController";
    private static final String CONTROLLER_NAME = "VxpInstallController";
    //vxps on smart watch supported
    //normal vxp
    public static final int SMARTWATCH_VXP_TYPE_NORMAL = 1;
    //tiny vxp
    public static final int SMARTWATCH_VXP_TYPE_TINY = 2;

    /**
     * Created lazily by getInstance, while listeners is static, so registrations made before the
     * instance exists still receive callbacks.
     */
    private static VxpInstallController instance;
    private static HashSet<VxpControllerChangeListener> listeners = new HashSet<VxpControllerChangeListener>();
    /**
     * commandText and payload hold the message staged by storeCommand until flushCommand sends it,
     * and each later stage overwrites them.
     */
    private String commandText;
    private byte[] payload;
    /**
     * Pending requests in send order; each entry maps one key, the vxp name or name list (empty
     * for list-wide operations), to its OP_* code.
     */
    private ArrayList<HashMap<String, Integer>> mVxpQueue;

    
    private VxpInstallController() {
        super(CONTROLLER_NAME, 8);
        commandText = new String();
        payload = null;
        mVxpQueue = new ArrayList<HashMap<String, Integer>>();
        HashSet<String> tags = new HashSet<String>();
        tags.add(RECEIVER_TAG);
        super.setReceiverTags(tags);
    }
    
    
    private void storeCommand(String sender, String target, int action, int type, int payloadSize, byte[] pload) {
        payload = pload;
        // Example: uninstalling a.vxp stages "mre_installer smartwatch -1 0 8 " with the body "-1
        // a.vxp", which is 8 characters.
        commandText = sender + " " + target + " " + action + " " + type + " " + payloadSize + " ";
    }

    
    private void flushCommand(boolean needAck, boolean needFlush) {
        try{
            // An exception from the base send is printed and dropped, so callers get no failure
            // signal and the queue entry already added stays pending.
            super.send(commandText, payload, needAck, needFlush, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addListener(VxpControllerChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the single shared controller, constructing it on the first call.
     */
    public static VxpInstallController getInstance() {
        if (instance != null)
            return instance;
        instance = new VxpInstallController();
        return instance;
    }

    public static HashSet<VxpControllerChangeListener> getListeners() {
        return listeners;
    }

    public static void removeListener(VxpControllerChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onConnectionStateChange(int state) {
        super.onConnectionStateChange(state);
        for (VxpControllerChangeListener listener : getListeners()) {
            listener.notifyConnectionChanged(state);
        }
        // A lost link discards all pending entries, so replies after it are never matched to
        // requests sent before it.
        if (state == STATE_DISCONNECTED)
            mVxpQueue = new ArrayList<HashMap<String, Integer>>();
    }

    @Override
    protected void onProgress(float progress) {
        super.onProgress(progress);
        for (VxpControllerChangeListener listener : listeners) {
            listener.notifyProgressChanged(progress);
        }

    }

    @Override
    protected void onReceive(byte[] data)
    {
        // The reply is split on single spaces: parts[0] is the tag, parts[1] the numeric result
        // code, and any further tokens carry list or status data.
        String command = new String(data);
        String parts[] = command.split(" ");
        Log.i(TAG, "onReceive, command = " + command + ", mVxpQueue = " + mVxpQueue);
        int result = 0;
        int operation = -1;
        String vxpName = "";
        if (getReceiverTags().contains(parts[0]))
        {
            // A non-numeric code throws NumberFormatException out of onReceive.
            int code = Integer.parseInt(parts[1]);
            // A finished uninstall-all is reported to every listener, and returns without taking an
            // entry from the queue.
            if (code == RESULT_UNINSTALL_DONE)
            {
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyAllVxpUninstallResult(true);
                }
                return;
            }
            try
            {
                // Takes the oldest pending request and reads only the first entry of its map,
                // since each send method stores exactly one.
                Iterator<Map.Entry<String, Integer>> entries = mVxpQueue.remove(0).entrySet().iterator();
                if (entries.hasNext()) {
                    Map.Entry<String, Integer> entry = entries.next();
                    vxpName = entry.getKey();
                    operation = entry.getValue();
                }
            } catch (IndexOutOfBoundsException e) {
                // A reply with no pending request leaves operation at -1, so it falls to the
                // default branch and no listener is called.
                mVxpQueue = new ArrayList<HashMap<String, Integer>>();
                e.printStackTrace();
            }
            result = Integer.parseInt(parts[1]);
            switch (operation) {
            case OP_INSTALL:
                boolean installed = false;
                // Install counts as success for 1, -3 or any non-negative code; -7, for example,
                // is reported as failure with that code passed on.
                if ((result == RESULT_INSTALL_OK || result == CMD_INSTALL_TINY) || result >= 0) {
                    installed = true;
                }
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyVxpInstallResult(vxpName, installed, result);
                }
                break;
            case OP_GET_ALL:
                // Example: "mre_installer 0 a.vxp b.vxp" yields {a.vxp, b.vxp}, while a reply
                // holding only the tag and code yields an empty array.
                String vxpList[] = new String[parts.length - 2];
                for (int m = 0; m < parts.length - 2; m++) {
                    vxpList[m] = parts[m + 2];
                }
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyAllVxpList(vxpList);
                }
                break;
            case OP_DELETE:
                boolean deleted = false;
                // Any code other than -106 counts as deleted.
                if ((result == CMD_DELETE) || result != RESULT_DELETE_FAILED) {
                    deleted = true;
                }
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyDeleteResult(vxpName, deleted);
                }
                break;
            case OP_UNINSTALL_ALL:
                boolean allUninstalled = false;
                // Any code other than -104 counts as success.
                if ((result == CMD_UNINSTALL_ALL) || result != RESULT_UNINSTALL_ALL_FAILED) {
                    allUninstalled = true;
                }
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyAllVxpUninstallResult(allUninstalled);
                }
                break;
            case OP_GET_STATUS:
                // Names come from the queued request key, split on spaces, and are paired by
                // position with the status tokens; the two arrays differ in length if the watch
                // returns a different count.
                String vxpNames[] = vxpName.split(" ");
                Integer statuses[] = new Integer[parts.length - 2];
                for (int l = 0; l < parts.length - 2; l++) {
                    statuses[l] = Integer.parseInt(parts[l + 2]);
                }
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyVxpListStatus(vxpNames, statuses);
                }
                break;
            case OP_UNINSTALL:
                boolean uninstalled = true;
                // Only -101 marks failure; every other code, including -1, counts as uninstalled.
                if (result != CMD_UNINSTALL && result == RESULT_UNINSTALL_FAILED) {
                    uninstalled = false;
                }
                for (VxpControllerChangeListener listener : getListeners()) {
                    listener.notifyVxpUninstallResult(vxpName, uninstalled);
                }
                break;
            default:
                break;
            }
        }
    }


    @Override
    public void send(String command, byte[] data, boolean needAck, boolean needFlush, int reserved) {
        try {
            // Exceptions are printed and swallowed here just as in flushCommand, so raw sends by
            // callers also report no failure.
            super.send(command, data, needAck, needFlush, reserved);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAllVxpUninstall()
    {
        Log.i(TAG, "sendAllVxpUninstall()");
        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        // The empty key marks a request that is not tied to one vxp.
        hashmap.put("", OP_UNINSTALL_ALL);
        mVxpQueue.add(hashmap);
        String s = CMD_UNINSTALL_ALL + " ";
        storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_UNINSTALL_ALL, 0, s.length(), s.getBytes());
        flushCommand(true, false);
    }

    public void sendGetAllVxpInfo()
    {
        Log.i(TAG, "sendGetAllVxpInfo()");
        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        // Queued as OP_GET_ALL, so the reply is read as a name list.
        hashmap.put("", OP_GET_ALL);
        mVxpQueue.add(hashmap);
        // The action -5 has no named constant; the body repeats it as its only token.
        String s = -5 + " ";
        storeCommand(RECEIVER_TAG, TARGET_NAME, -5, 0, s.length(), s.getBytes());
        flushCommand(true, false);
    }

    public void sendGetVxpStatus(String vxpList)
    {
        Log.i(TAG, "sendGetVxpStatus(), vxpList = " + vxpList);
        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        hashmap.put(vxpList, OP_GET_STATUS);
        mVxpQueue.add(hashmap);
        // vxpList is sent as given, so several names must be space-separated for onReceive's
        // status branch to pair them with the reply.
        String command = CMD_GET_STATUS + " " + vxpList + " ";
        storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_GET_STATUS, 0, command.length(), command.getBytes());
        flushCommand(true, false);
    }

    public void sendVxpDelete(String vxpName)
    {
        Log.i(TAG, "sendVxpDelete(), vxpName = " + vxpName);
        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        hashmap.put(vxpName, OP_DELETE);
        mVxpQueue.add(hashmap);
        // Unlike the status request, no trailing space follows the name.
        String command = CMD_DELETE + " " + vxpName;
        storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_DELETE, 0, command.length(), command.getBytes());
        flushCommand(true, false);
    }

    public void sendVxpInstall(String vxpName, byte[] vxpData, int vxpType)
    {
        Log.i(TAG, "sendVxpInstall(), vxpName = " + vxpName + ", vxpType = " + vxpType);
        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        hashmap.put(vxpName, OP_INSTALL);
        mVxpQueue.add(hashmap);
        // The header body is the data length then the name, so 1024 bytes of a.vxp give "1024
        // a.vxp". It goes first as type 0 without ack or flush, and the data follows as type 1
        // with both, so the two sends must stay in this order.
        String header = vxpData.length + " " + vxpName;
        // A normal vxp is sent with action 0; every other type takes the tiny path with action -3.
        if (vxpType == SMARTWATCH_VXP_TYPE_NORMAL)
        {
            storeCommand(RECEIVER_TAG, TARGET_NAME, 0, 0, header.length(), header.getBytes());
            flushCommand(false, false);
            storeCommand(RECEIVER_TAG, TARGET_NAME, 0, 1, vxpData.length, vxpData);
            flushCommand(true, true);
        } else
        {
            storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_INSTALL_TINY, 0, header.length(), header.getBytes());
            flushCommand(false, false);
            storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_INSTALL_TINY, 1, vxpData.length, vxpData);
            flushCommand(true, true);
        }
    }

    public void sendVxpUnInstall(String vxpName)
    {
        Log.i(TAG, "sendVxpUnInstall(), vxpName = " + vxpName);
        HashMap<String, Integer> hashmap = new HashMap<String, Integer>();
        hashmap.put(vxpName, OP_UNINSTALL);
        mVxpQueue.add(hashmap);
        String command = CMD_UNINSTALL + " " + vxpName;
        storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_UNINSTALL, 0, command.length(), command.getBytes());
        flushCommand(true, false);
    }
}
