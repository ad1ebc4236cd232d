/*
 * Callbacks a client implements to hear from VxpInstallController: link state, send progress, and
 * the outcomes of installing, uninstalling, deleting and listing vxp items.
 */
package com.mediatek.wearable;

/**
 * Listener of VxpInstallController: link state, send progress and the watch's replies.
 */
public interface VxpControllerChangeListener {

    void notifyConnectionChanged(int state);

    void notifyProgressChanged(float progress);

    void notifyVxpInstallResult(String vxpName, boolean installed, int result);

    void notifyVxpUninstallResult(String vxpName, boolean uninstalled);

    void notifyAllVxpUninstallResult(boolean uninstalled);

    void notifyDeleteResult(String vxpName, boolean deleted);

    void notifyVxpListStatus(String[] vxpNames, Integer[] statuses);

    void notifyAllVxpList(String[] vxpList);
}
