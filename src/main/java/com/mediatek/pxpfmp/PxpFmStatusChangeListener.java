package com.mediatek.pxpfmp;

/**
 * Listens for PXP/FMP status changes.
 */
public interface PxpFmStatusChangeListener {
    /**
     * Called when the PXP/FMP status has changed.
     */
    void onStatusChange();
}
