package com.mediatek.pxpfmp;

/**
 * Defaults: link-loss on, RSSI polling off. With polling off, a disconnect never schedules the
 * delayed status broadcast.
 */
class ProximitySettings {
    final ProximityProfileService service;
    public boolean rssiPollEnabled;
    public boolean linkLostEnabled;
    public int txPowerIndex;
    public int rssiThreshold;
    public boolean rssiRepeat;

    /**
     * Default object constructor.
     * @param parentService 
     */
    ProximitySettings(ProximityProfileService parentService) {
        this.service = parentService;
        rssiPollEnabled = false;
        linkLostEnabled = true;
        txPowerIndex = 1;
        rssiThreshold = 65;
        rssiRepeat = true;
    }
}
