package com.mediatek.wearable;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class sends VXP install or uninstall request to remote watch and get install and uninstall result from remote watch.
*/
public class VxpInstallController extends Controller {
    
    private static final String RECEIVER_TAG = "mre_installer";
    private static final int OP_INSTALL = 2;
    private static final int OP_UNINSTALL = 3;
    private static final int OP_GET_STATUS = 4;
    private static final int OP_UNINSTALL_ALL = 5;
    private static final int OP_DELETE = 6;
    private static final int OP_GET_ALL = 7;
    private static final int RESULT_INSTALL_OK = 1;

    private static final String TARGET_NAME = "smartwatch";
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

    private static VxpInstallController instance;
    private static HashSet listeners = new HashSet();
    private String commandText;
    private byte[] payload;
    /**
     * FIFO of pending requests, one single-entry map per request (vxp name to operation code);
     * each reply from the watch is matched to the oldest entry, so entries must be queued in the
     * same order the commands are sent.
     */
    private ArrayList mVxpQueue;

    
    /**
     * Only "mre_installer" is registered as a receiver tag, so onReceive handles only messages
     * whose first word is that tag.
     */
    private VxpInstallController() {
        super(CONTROLLER_NAME, 8);
        commandText = new String();
        payload = null;
        mVxpQueue = new ArrayList();
        HashSet tags = new HashSet();
        tags.add(RECEIVER_TAG);
        super.setReceiverTags(tags);
    }
    
    
    /**
     * Builds a space-separated header with a trailing space, e.g. ("mre_installer", "smartwatch",
     * -1, 0, 9) gives "mre_installer smartwatch -1 0 9 "; the payload is kept apart and sent with
     * it by flushCommand.
     */
    private void storeCommand(String sender, String target, int action, int type, int payloadSize, byte[] pload) {
        String command = new String();
        String s = new StringBuilder().append(sender).append(" ").toString();
        String s1 = new StringBuilder().append(target).append(" ").toString();
        String s2 = new StringBuilder().append(action).append(" ").toString();
        String s3 = new StringBuilder().append(type).append(" ").toString();
        String s4 = new StringBuilder().append(payloadSize).append(" ").toString();
        payload = pload;
        command = command + s + s1 + s2 + s3 + s4;
        commandText = command;
    }

    
    /**
     * Any exception from send is printed and swallowed, so callers never see a failed send.
     */
    private void flushCommand(boolean needAck, boolean needFlush) {
        try{
            super.send(commandText, payload, needAck, needFlush, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addListener(VxpControllerChangeListener vxpcontrollerchangelistener) {
        listeners.add(vxpcontrollerchangelistener);
    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static VxpInstallController getInstance() {
        if (instance != null)
            return instance;
        instance = new VxpInstallController();
        return instance;
    }

    public static HashSet getListeners() {
        return listeners;
    }

    public static void removeListener(VxpControllerChangeListener VxpcontrollerChangeListener) {
        listeners.remove(VxpcontrollerChangeListener);
    }

    @Override
    protected void onConnectionStateChange(int i) {
        super.onConnectionStateChange(i);
        Iterator iterator = getListeners().iterator();
        do {
            if (!iterator.hasNext())
                break;
            VxpControllerChangeListener VxpcontrollerChangeListener = (VxpControllerChangeListener)iterator.next();
            VxpcontrollerChangeListener.notifyConnectionChanged(i);
        } while (true);
        // State 5 discards all pending entries, so replies after it are never matched to requests
        // sent before it.
        if (i == 5)
            mVxpQueue = new ArrayList();
    }

    @Override
    protected void onProgress(float f) {
        super.onProgress(f);
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator.next();
            listener.notifyProgressChanged(f);
        }

    }

    @Override
    protected void onReceive(byte[] data)
    {
        String command = new String(data);
        String parts[] = command.split(" ");
        Log.i(TAG, (new StringBuilder()).append("onReceive, command = ").append(command).append(", mVxpQueue = ").append(mVxpQueue.toString()).toString());
        int result = 0;
        int operation = -1;
        String vxpName = "";
        // parts[0] is the tag and parts[1] the numeric result code; other messages are ignored.
        if (getReceiverTags().contains(parts[0]))
        {
            int code = Integer.parseInt(parts[1]);
            // Code 3 reports a successful uninstall-all to every listener and returns without
            // taking an entry from the queue.
            if (code == 3)
            {
                Iterator iterator1 = getListeners().iterator();
                do
                {
                    if (!iterator1.hasNext()) {
                        break;
                    }
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator1.next();
                    listener.notifyAllVxpUninstallResult(true);
                } while (true);
                return;
            }
            try
            {
                // The oldest queued request decides how this reply is read; the key is the vxp
                // name (empty for list-wide requests).
                Iterator entries = ((HashMap)mVxpQueue.remove(0)).entrySet().iterator();
                if (entries.hasNext()) {
                    java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
                    vxpName = (String)entry.getKey();
                    operation = ((Integer)entry.getValue()).intValue();
                }
            } catch (IndexOutOfBoundsException e) {
                // With nothing queued, operation stays -1, so the reply falls to the default case
                // and no listener is told.
                mVxpQueue = new ArrayList();
                e.printStackTrace();
            }
            result = Integer.parseInt(parts[1]);
            switch (operation) {
            case 2:
                boolean installed = false;
                // Counts as installed for -3 or any result of 0 or more, e.g. 0 and 1 are true, -1
                // is false.
                if ((result == 1 || result == -3) || result >= 0) {
                    installed = true;
                }
                Iterator iterator = getListeners().iterator();
                while (iterator.hasNext()) {
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator.next();
                    listener.notifyVxpInstallResult(vxpName, installed, result);
                }
                break;
            case 7:
                // Every word after the result code is a vxp name, e.g. "mre_installer 0 a.vxp
                // b.vxp" gives {"a.vxp", "b.vxp"}.
                String vxpList[] = new String[parts.length - 2];
                for (int m = 0; m < parts.length - 2; m++) {
                    vxpList[m] = parts[m + 2];
                }
                Iterator iterator4 = getListeners().iterator();
                do {
                    if (!iterator4.hasNext()) {
                        break;
                    }
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator4.next();
                    listener.notifyAllVxpList(vxpList);
                } while (true);
                break;
            case 6:
                boolean deleted = false;
                // Only -106 reports a failed delete; every other code counts as deleted.
                if ((result == -6) || result != -106) {
                    deleted = true;
                }
                Iterator iterator3 = getListeners().iterator();
                while (iterator3.hasNext()) {
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator3.next();
                    listener.notifyDeleteResult(vxpName, deleted);
                }
                break;
            case 5:
                boolean allUninstalled = false;
                // Only -104 reports a failed uninstall-all.
                if ((result == -4) || result != -104) {
                    allUninstalled = true;
                }
                Iterator iterator2 = getListeners().iterator();
                while (iterator2.hasNext()) {
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator2.next();
                    listener.notifyAllVxpUninstallResult(allUninstalled);
                }
                break;
            case 4:
                // The queued key holds the names exactly as requested; listeners pair names and
                // statuses by index.
                String vxpNames[] = vxpName.split(" ");
                Integer statuses[] = new Integer[parts.length - 2];
                for (int l = 0; l < parts.length - 2; l++) {
                    statuses[l] = Integer.valueOf(Integer.parseInt(parts[l + 2]));
                }
                Iterator iterator5 = getListeners().iterator();
                while (iterator5.hasNext()) {
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator5.next();
                    listener.notifyVxpListStatus(vxpNames, statuses);
                }
                break;
            case 3:
                boolean uninstalled = true;
                // Only -101 reports a failed uninstall.
                if (result != -1 && result == -101) {
                    uninstalled = false;
                }
                Iterator iterator6 = getListeners().iterator();
                while (iterator6.hasNext()) {
                    VxpControllerChangeListener listener = (VxpControllerChangeListener)iterator6.next();
                    listener.notifyVxpUninstallResult(vxpName, uninstalled);
                }
                break;
            default:
                break;
            }
        }
    }


    @Override
    public void send(String command, byte[] data, boolean needAck, boolean needFlush, int i) {
        try {
            super.send(command, data, needAck, needFlush, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAllVxpUninstall()
    {
        Log.i(TAG, "sendAllVxpUninstall()");
        HashMap hashmap = new HashMap();
        // Uninstall-all names no vxp, so the key is empty.
        hashmap.put("", Integer.valueOf(5));
        mVxpQueue.add(hashmap);
        String s = (new StringBuilder()).append(CMD_UNINSTALL_ALL).append(" ").toString();
        storeCommand("mre_installer", "smartwatch", CMD_UNINSTALL_ALL, 0, s.length(), s.getBytes());
        flushCommand(true, false);
    }

    public void sendGetAllVxpInfo()
    {
        Log.i(TAG, "sendGetAllVxpInfo()");
        HashMap hashmap = new HashMap();
        // Queued as operation 7, so the reply is read as a name list.
        hashmap.put("", Integer.valueOf(7));
        mVxpQueue.add(hashmap);
        String s = (new StringBuilder()).append(-5).append(" ").toString();
        storeCommand("mre_installer", "smartwatch", -5, 0, s.length(), s.getBytes());
        flushCommand(true, false);
    }

    public void sendGetVxpStatus(String vxpList)
    {
        Log.i(TAG, (new StringBuilder()).append("sendGetVxpStatus(), vxpList = ").append(vxpList).toString());
        HashMap hashmap = new HashMap();
        hashmap.put(vxpList, Integer.valueOf(4));
        // Queued before sending, so the entry is in place when the reply arrives.
        mVxpQueue.add(hashmap);
        String command = (new StringBuilder()).append(CMD_GET_STATUS).append(" ").toString();
        command = (new StringBuilder()).append(command).append(vxpList).toString();
        command = (new StringBuilder()).append(command).append(" ").toString();
        storeCommand("mre_installer", "smartwatch", CMD_GET_STATUS, 0, command.length(), command.getBytes());
        flushCommand(true, false);
    }

    public void sendVxpDelete(String vxpName)
    {
        Log.i(TAG, (new StringBuilder()).append("sendVxpDelete(), vxpName = ").append(vxpName).toString());
        HashMap hashmap = new HashMap();
        hashmap.put(vxpName, Integer.valueOf(6));
        mVxpQueue.add(hashmap);
        // Payload is "-6 name" with no trailing space, e.g. "-6 a.vxp".
        String command = (new StringBuilder()).append(CMD_DELETE).toString();
        command = (new StringBuilder()).append(command).append(" ").toString();
        command = (new StringBuilder()).append(command).append(vxpName).toString();
        storeCommand("mre_installer", "smartwatch", CMD_DELETE, 0, command.length(), command.getBytes());
        flushCommand(true, false);
    }

    public void sendVxpInstall(String vxpName, byte[] vxpData, int vxpType)
    {
        Log.i(TAG, (new StringBuilder()).append("sendVxpInstall(), vxpName = ").append(vxpName).append(", vxpType = ").append(vxpType).toString());
        HashMap hashmap = new HashMap();
        hashmap.put(vxpName, Integer.valueOf(2));
        mVxpQueue.add(hashmap);
        // Header is "<data length> <name>", e.g. 2048 bytes of "a.vxp" give "2048 a.vxp"; both
        // sends share the single queue entry above.
        String header = (new StringBuilder()).append(vxpData.length).append(" ").append(vxpName).toString();
        int j = header.length();
        // Type 1 is sent with action 0; every other type takes the tiny path with action -3.
        if (vxpType == 1)
        {
            // Type 0 carries the header and asks for no ack or flush; type 1 then carries the vxp
            // bytes with ack and flush.
            storeCommand(RECEIVER_TAG, TARGET_NAME, 0, 0, j, header.getBytes());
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
        Log.i(TAG, (new StringBuilder()).append("sendVxpUnInstall(), vxpName = ").append(vxpName).toString());
        HashMap hashmap = new HashMap();
        hashmap.put(vxpName, Integer.valueOf(3));
        mVxpQueue.add(hashmap);
        String command = (new StringBuilder()).append(CMD_UNINSTALL).append(" ").toString();
        command = (new StringBuilder()).append(command).append(vxpName).toString();
        storeCommand(RECEIVER_TAG, TARGET_NAME, CMD_UNINSTALL, 0, command.length(), command.getBytes());
        flushCommand(true, false);
    }
}
