/*
 * Shared integer codes and broadcast keys for the proximity and find-me code: the four alert
 * states carried in the state-update broadcast, the alert levels written to remote devices, and
 * the in or out range mode.
 */
package com.mediatek.pxpfmp;

public class BlePxpFmpConstants {
    public static final int STATE_NO_ALERT = 0;
    public static final int STATE_DISCONNECTED_ALERT = 1;
    public static final int STATE_IN_RANGE_ALERT = 2;
    public static final int STATE_OUT_RANGE_ALERT = 3;
    public static final String ACTION_PXP_UPDATE_STATE = "com.mediatek.pxpfmp.action.UPDATE_PXP_STATE";
    public static final String PXP_INTENT_STATE = "state";
    public static final String PXP_INTENT_ADDRESS = "address";
    public static final int LINK_LOST_ALERT_NO = 0x00;
    public static final int LINK_LOST_ALERT_MILD = 0x01;
    public static final int LINK_LOST_ALERT_HIGH = 0x02;
    /**
     * Aliases of the link-lost levels, so 0, 1 and 2 mean none, mild and high whichever set a
     * caller uses; the FMP_LEVEL values repeat the same numbers.
     */
    public static final int PXP_FMP_LEVEL_NO = LINK_LOST_ALERT_NO;
    public static final int PXP_FMP_LEVEL_MILD = LINK_LOST_ALERT_MILD;
    public static final int PXP_FMP_LEVEL_HIGH = LINK_LOST_ALERT_HIGH;
    public static final int RANGE_ALERT_IN = 0x00;
    public static final int RANGE_ALERT_OUT = 0x01;
    public static final int FMP_LEVEL_NO = 0x00;
    public static final int FMP_LEVEL_MILD = 0x01;
    public static final int FMP_LEVEL_HIGH = 0x02;
}
