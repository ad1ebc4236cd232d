/*
 * Collects five header fields through setters and renders them with toString, the text that
 * NotificationController passes as the command to Controller.send.
 */
package com.mediatek.ctrl.fota.common;

/**
 * Header of a message to the watch, in the layout the controllers share:
 * "sender receiver action reserved length " with a trailing space.
 */
public class CommandHeader {
    private String sender;
    private String receiver;
    private int action;
    private int reserved;
    private int dataLength;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    @Override
    public String toString() {
        // Unset fields print as null or 0. For example, sender mtk_noti, receiver noti_apk, action
        // 0, reserved 0 and length 12 give "mtk_noti noti_apk 0 0 12 ".
        return sender + " " + receiver + " " + action + " " + reserved + " " + dataLength + " ";
    }
}
