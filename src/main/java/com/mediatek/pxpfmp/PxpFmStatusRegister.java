package com.mediatek.pxpfmp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide holder of the proximity alert status and the find-me status. Each setter notifies
 * only the listeners registered for that status.
 */
public class PxpFmStatusRegister {

    public static final int FIND_ME_STATUS_DISABLED = 0;
    public static final int FIND_ME_STATUS_NORMAL   = 1;
    public static final int FIND_ME_STATUS_USING    = 2;

    private static PxpFmStatusRegister instance = null;


    /**
     * Neither list holds duplicates, because register checks contains first. So each listener is
     * called once per change.
     */
    private ArrayList<PxpFmStatusChangeListener> pxpListeners = new ArrayList<PxpFmStatusChangeListener>();
    private ArrayList<PxpFmStatusChangeListener> fmListeners = new ArrayList<PxpFmStatusChangeListener>();

    private int pxpAlertStatus;
    private int findMeStatus;

    private PxpFmStatusRegister() {
        pxpAlertStatus = 0;
        findMeStatus = FIND_ME_STATUS_DISABLED;
    }

    /*
     * discription: notify all listeners to the pxp status change.
     */
    private void notifyPxpListeners() {
        // Listeners are called in registration order, on the thread that called the setter.
        Iterator<PxpFmStatusChangeListener> localIterator = pxpListeners.iterator();
        while (localIterator.hasNext()) {
            localIterator.next().onStatusChange();
        }
    }

    /*
     * discription: notify all listeners to the fmp status change.
     */
    private void notifyFmListeners() {
        Iterator<PxpFmStatusChangeListener> localIterator = fmListeners.iterator();
        while (localIterator.hasNext()) {
            localIterator.next().onStatusChange();
        }
    }


    /**
     * Creates the single instance lazily on the first call. Every caller shares the same statuses
     * and listener lists.
     */
    public static PxpFmStatusRegister getInstance() {
        if (instance == null) {
            instance = new PxpFmStatusRegister();
        }
        return instance;
    }

    /*
     * discription: get current find me status.
     * return:      current status
     */
    public int getFindMeStatus() {
        return findMeStatus;
    }

    /*
     * discription: get current alert status.
     * return:      current status
     */
    public int getPxpAlertStatus() {
        return pxpAlertStatus;
    }


    /*
     * discription: register the fm listener in the list.
     */
    public void registerFmListener(PxpFmStatusChangeListener listener) {
        if (!fmListeners.contains(listener)) {
            fmListeners.add(listener);
        }
    }


    /*
     * discription: register the pxp listener in the list.
     */
    public void registerPxpListener(PxpFmStatusChangeListener listener) {
        if (!pxpListeners.contains(listener)) {
            pxpListeners.add(listener);
        }
    }

    /*
     * discription: set the fm status.
     * param:       int value
     */
    public void setFindMeStatus(int status) {
        // Listeners are notified even when the value is unchanged, so they must tolerate repeated
        // callbacks.
        findMeStatus = status;
        notifyFmListeners();
    }

    /*
     * discription: set the pxp alert status.
     * param:       int value
     */
    public void setPxpAlertStatus(int status) {
        pxpAlertStatus = status;
        notifyPxpListeners();
    }


    /*
     * discription: unregister the fm listener from the list.
     */
    public void unregisterFmListener(PxpFmStatusChangeListener listener) {
        fmListeners.remove(listener);
    }

    /*
     * discription: unregister the pxp listener from the list.
     */
    public void unregisterPxpListener(PxpFmStatusChangeListener listener) {
        pxpListeners.remove(listener);
    }

}
