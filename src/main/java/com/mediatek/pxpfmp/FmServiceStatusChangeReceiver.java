/*
 * Holds one process-wide flag for whether the find-me GATT service is counted as added;
 * FmpGattServer.closeGattServer() clears it.
 */
package com.mediatek.pxpfmp;

public class FmServiceStatusChangeReceiver {
    private static boolean isServiceAdded = false;

    /**
     * check add or remove
     * 
     * @return is add
     */
    public static final boolean isFmServiceAdded() {
        return isServiceAdded;
    }

    public static final void setServiceStatus(boolean isAdd) {
        isServiceAdded = isAdd;
    }
}
