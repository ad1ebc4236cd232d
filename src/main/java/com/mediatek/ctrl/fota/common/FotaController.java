/*
 * Singleton controller for firmware updates. It registers four receiver tags with the base
 * controller. It turns outgoing firmware chunks and version queries into a CommandHeader string
 * plus payload, which it passes to send. Incoming messages, progress and connection changes go out
 * to every registered IFotaControllerCallback. Incoming text is forwarded only when it has at
 * least five space-separated fields and its second field is one of the registered tags. Each
 * sendFirmwareData call carries one phase code (begin, data or end) for one of three payload
 * kinds.
 */
package com.mediatek.ctrl.fota.common;

import android.util.Log;

import com.mediatek.wearable.Controller;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Fota controller.
 * This class can receive command from remote device.
 */
public class FotaController extends Controller {

    /**
     * Besides logging, TAG is the first argument to the base constructor.
     */
    private static final String TAG = "[FOTA_UPDATE][FotaController]";
    
    /**
     * Each stream uses the same string as sender and receiver. These are the tags the constructor
     * registers and that onReceive compares against field 1 of an incoming message.
     */
    public static final String VERSION_SENDER = "fota_bt_ver";
    public static final String VERSION_RECEIVER = "fota_bt_ver";
    
    public static final String FIRMWARE_DPACKAGE_SENDER = "fota_dpack";
    public static final String FIRMWARE_DPACKAGE_RECEIVER = "fota_dpack";
    
    public static final String FIRMWARE_UBIN_SENDER = "fota_ubin";
    public static final String FIRMWARE_UBIN_RECEIVER = "fota_ubin";
    
    public static final String FOTA_FULL_BIN_SENDER = "fota_fbin";
    public static final String FOTA_FULL_BIN_RECEIVER = "fota_fbin";

    /**
     * These values are what gets written as the header action: sendFirmwareData maps
     * BEGIN_CMD_CODE to 0, DATA_CMD_CODE to 1 and END_CMD_CODE to 2, and sendGetVersionCmd always
     * writes 0.
     */
    public static final int BEGIN_ERROR_CODE = 0;
    public static final int DATA_ERROR_CODE = 1;
    public static final int END_ERROR_CODE = 2;
    
    /**
     * Phase codes accepted as the which argument of sendFirmwareData; any other value throws
     * IllegalArgumentException.
     */
    public static final int BEGIN_CMD_CODE = 0x0a;
    public static final int DATA_CMD_CODE = 0x0b;
    public static final int END_CMD_CODE = 0x0c;
                                
    private static final String ERROR_CODE_MESSAGE = "UnRecognized Error Code";
    private static final String TYPE_MESSAGE = "UnRecognized Type";
    private static final String GET_VERSION_CMD = "getVersion";
    
    private static final String GET_UBIN_VERSION_CMD = "getUBINVersion";
    private static final String GET_FBIN_VERSION_CMD = "getFBINVersion";

    /**
     * Zero serves three roles: the dpackage type selector, the reserved header field and the last
     * argument to send.
     */
    private static final int DEFAULT_CODE = 0;
    
    /**
     * sendGetVersionCmd accepts type codes 0 to 4, while sendFirmwareData accepts only 0, 1 and 4.
     */
    private static final int VERSION_TYPE_BT = 0;
    private static final int VERSION_TYPE_UBIN = 1;
    private static final int VERSION_TYPE_2 = 2;
    private static final int VERSION_TYPE_3 = 3;
    /**
     * type of the fbin version.
     */
    private static final int VERSION_TYPE_FBIN = 4;
    
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static FotaController instance;
    /**
     * Listeners told of connection changes, progress and accepted messages. As a HashSet it holds
     * each callback once and notifies them in no defined order.
     */
    private HashSet<IFotaControllerCallback> callbacks;

    /**
     * Create FotaController.
     */
    private FotaController() {
        super(TAG, 9);
        // onReceive passes on only messages whose field 1 matches one of these four distinct tags.
        HashSet<String> receiversTag = new HashSet<String>();
        receiversTag.add(VERSION_RECEIVER);
        receiversTag.add(FIRMWARE_DPACKAGE_RECEIVER);
        receiversTag.add(FIRMWARE_UBIN_RECEIVER);
        receiversTag.add(FOTA_FULL_BIN_RECEIVER);
        super.setReceiverTags(receiversTag);

        callbacks = new HashSet<IFotaControllerCallback>();
    }

    /**
     * Get instance of FotaController.
     * @return instance of FotaController
     */
    public static FotaController getInstance() {
        // The constructor is private, so this method is the only way to obtain a FotaController.
        if (instance == null) {
            instance = new FotaController();
        }
        return instance;
    }

    /**
     * Invoked to wake up the Controller from the standby mode.
     */
    @Override
    public void init() {
        super.init();
    }

    /**
     * Invoked when the connection state changes; forwards it to all callbacks.
     * @param state the new connection state
     */
    @Override
    public void onConnectionStateChange(int state) {
        // The base class handles the change first; then each callback receives the same state
        // value.
        super.onConnectionStateChange(state);

        Iterator<IFotaControllerCallback> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            IFotaControllerCallback callback = iterator.next();
            callback.onConnectionStateChange(state);
        }
    }

    @Override
    protected void onProgress(float progress) {
        // The progress value reaches every registered callback unchanged.
        Log.d(TAG, "onProgress back");
        Iterator<IFotaControllerCallback> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            IFotaControllerCallback callback = iterator.next();
            callback.onProgress(progress);
        }
    }

    /**
     * Invoked when a packet data is received from the remote device.
     * @param data The packet data
     */
    @Override
    public void onReceive(byte[] data) {
        // The base class sees every packet before filtering, including ones dropped below.
        super.onReceive(data);
        // The bytes are decoded with the default charset and split on single spaces, so doubled
        // spaces yield empty fields that still count toward the five-field minimum.
        String result = new String(data);
        
        String [] commands = result.split(" ");
        // Example: "x fota_dpack 0 0 5" has five fields and a registered tag in field 1, so
        // callbacks receive it; "x fota_dpack 0 0" has four fields and is dropped.
        if (commands.length < 5) {
            Log.e(TAG, "[onReceive] command too short");
            return;
        }
        // Callbacks get the whole decoded string, not the split fields.
        if (!getReceiverTags().contains(commands[1])) {
            Log.e(TAG, "[onReceive] command not in the hash set");
            return;
        } else {
            Log.i(TAG, "[onReceive] command 1 = " + commands[1]);
            Log.d(TAG, "[onReceive] command 4 : " + commands[4]);
            
            Iterator<IFotaControllerCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                IFotaControllerCallback callback = iterator.next();
                callback.onReceivedCallback(result);
            }
        }
    }

    /**
     * Register Fota controller callback.
     * @param callback call back of fota controller
     */
    public void registerControllerCallback(IFotaControllerCallback callback) {
        // A null callback is logged and ignored, and a callback already present is not added
        // twice.
        if (callback == null) {
            Log.e(TAG, "[registerControllerCallback] callback is null");
            return;
        }

        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    public void send(String command, byte[] data, boolean dataType, boolean isLastData, int messageType) {
        
        // Any exception from the base send is printed and swallowed, so callers such as
        // sendFirmwareData never see a send failure.
        try {
            super.send(command, data, dataType, isLastData, messageType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send a firmware packet to the remote device.
     * @param which BEGIN or DATA or END
     * @param type dpackage or ubin or fbin
     * @param packet dpackage or ubin or fbin
     */
    public void sendFirmwareData(int which, int type, byte[] packet) {
        Log.d(TAG, "[sendFirmwareData] which : " + which + ", type : " + type);
        // which is checked before type, so a call where both are invalid reports the error-code
        // message.
        if ((which != BEGIN_CMD_CODE) && (which != DATA_CMD_CODE) && (which != END_CMD_CODE)) {
            Log.e(TAG, "[sendFirmwareData] unknonw which");
            throw new IllegalArgumentException(ERROR_CODE_MESSAGE);
        }

        // Type 0 selects dpackage, 1 ubin and 4 full bin. Types 2 and 3 are valid for version
        // queries but are refused here.
        if (type != DEFAULT_CODE && type != VERSION_TYPE_UBIN && type != VERSION_TYPE_FBIN) {
            Log.e(TAG, "[sendFirmwareData] unknonw type");
            throw new IllegalArgumentException(TYPE_MESSAGE);
        }

        CommandHeader commandHeader = new CommandHeader();

        if (type == DEFAULT_CODE) {
            commandHeader.setSender(FIRMWARE_DPACKAGE_SENDER);
            commandHeader.setReceiver(FIRMWARE_DPACKAGE_RECEIVER);
        } else if (type == VERSION_TYPE_UBIN) {
            commandHeader.setSender(FIRMWARE_UBIN_SENDER);
            commandHeader.setReceiver(FIRMWARE_UBIN_RECEIVER);
        } else if (type == VERSION_TYPE_FBIN) {
            commandHeader.setSender(FOTA_FULL_BIN_SENDER);
            commandHeader.setReceiver(FOTA_FULL_BIN_RECEIVER);
        }

        // Example: which 0x0b with type 1 gives sender and receiver fota_ubin with action 1.
        if (which == BEGIN_CMD_CODE) {
            commandHeader.setAction(BEGIN_ERROR_CODE);
        } else if (which == DATA_CMD_CODE) {
            commandHeader.setAction(DATA_ERROR_CODE);
        } else if (which == END_CMD_CODE) {
            commandHeader.setAction(END_ERROR_CODE);
        }

        commandHeader.setReserved(DEFAULT_CODE);
        // packet must be non-null because its length is read here; the header length is the
        // payload's byte count.
        commandHeader.setDataLength(packet.length);

        // Only DATA packets pass true as the fourth send argument; BEGIN and END pass false.
        boolean isUnsend = false;
        if (which == DATA_CMD_CODE) {
            isUnsend = true;
        }
        send(commandHeader.toString(), packet, false, isUnsend, DEFAULT_CODE);
    }

    /**
     * Send the command asking the remote device for a firmware version.
     * @param which version type
     */
    public void sendGetVersionCmd(int which) {
        // Accepts 0 through 4. Only 1 and 4 pick their own query string; 0, 2 and 3 all send the
        // generic getVersion text.
        if (which != VERSION_TYPE_BT && which != VERSION_TYPE_UBIN 
                    && which != VERSION_TYPE_2 && which != VERSION_TYPE_3 && which != VERSION_TYPE_FBIN) {
            Log.e(TAG, "[sendGetVersionCmd] un recongnized which");
            throw new IllegalArgumentException(TYPE_MESSAGE);
        }
        CommandHeader commandHeader = new CommandHeader();
        commandHeader.setSender(VERSION_SENDER);
        commandHeader.setReceiver(VERSION_RECEIVER);
        // Version queries always use action 0 and the shared fota_bt_ver sender and receiver,
        // whatever the requested type.
        commandHeader.setAction(BEGIN_ERROR_CODE);

        commandHeader.setReserved(DEFAULT_CODE);

        byte[] packet;
        if (which == VERSION_TYPE_UBIN) {
            Log.d(TAG, "[sendGetVersionCmd] send ubin get version command :  " + GET_UBIN_VERSION_CMD);
            // The data length is a character count, which equals the byte count here because the
            // query strings are plain ASCII letters; getVersion gives 10 and getUBINVersion 14.
            commandHeader.setDataLength(GET_UBIN_VERSION_CMD.length());
            packet = GET_UBIN_VERSION_CMD.getBytes();
            send(commandHeader.toString(), packet, false, false, DEFAULT_CODE);
        } else if (which == VERSION_TYPE_FBIN) {
            Log.d(TAG, "[sendGetVersionCmd] send get full bin version command : " + GET_FBIN_VERSION_CMD);
            commandHeader.setDataLength(GET_FBIN_VERSION_CMD.length());
            packet = GET_FBIN_VERSION_CMD.getBytes();
            send(commandHeader.toString(), packet, false, false, DEFAULT_CODE);
        } else {
            Log.d(TAG, "[sendGetVersionCmd] send get version command :  " + GET_VERSION_CMD);
            commandHeader.setDataLength(GET_VERSION_CMD.length());
            packet = GET_VERSION_CMD.getBytes();
            send(commandHeader.toString(), packet, false, false, DEFAULT_CODE);
        }
        Log.d(TAG, "[sendGetVersionCmd] send get version command end");
    }

    /**
     * Invoked to deInit.
     */
    @Override
    public void tearDown() {
        super.tearDown();
    }

    /**
     * Unregister Fota controller callback.
     * @param callback call back of fota controller
     */
    public void unregisterControllerCallback(IFotaControllerCallback callback) {
        // A null callback is logged and ignored; removing one that is not registered changes
        // nothing.
        if (callback == null) {
            Log.e(TAG, "[registerControllerCallback] callback is null");
            return;
        }

        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }
}
