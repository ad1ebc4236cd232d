package com.mediatek.ctrl.fota.common;

/**
 * Fota controller callback interface, invoke to pass changed status
 * to who use the interface. 
 */
public interface IFotaControllerCallback {

    void onConnectionStateChange(int state);
    void onProgress(float progress);
    /**
     * Receives the raw space-separated packet text, unparsed.
     */
    void onReceivedCallback(String result);
}
