package com.mediatek.pxpfmp;

/**
 * Defaults: range alert on, RSSI polling off. With polling off, a disconnect never schedules the
 * delayed status broadcast.
 */
class ProximitySettings {
    final ProximityProfileService service;
    public boolean rssiPollEnabled;
    public boolean rangeAlertEnabled;
    public int rangeAlertInOut;
    public int rssiThreshold;
    public boolean rssiRepeat;

    /**
     * Default object constructor.
     * @param parentService 
     */
    ProximitySettings(ProximityProfileService parentService) {
        this.service = parentService;
        rssiPollEnabled = false;
        rangeAlertEnabled = true;
        rangeAlertInOut = BlePxpFmpConstants.RANGE_ALERT_OUT;
        rssiThreshold = 65;
        rssiRepeat = true;
    }
}
