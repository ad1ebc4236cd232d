/*
 * Hosts the proximity looper: run creates the handler and stores it in service.handler, which
 * stays unset until this thread has started.
 */
package com.mediatek.pxpfmp;

import android.os.Looper;

class ProximityServiceThread extends Thread {
    final ProximityProfileService service;

    ProximityServiceThread(ProximityProfileService paramProximityProfileService) {
        super();
        service = paramProximityProfileService;
    }

    public void run() {
        Looper.prepare();
        service.handler = new ProximityServiceHandler(this);
        Looper.loop();
    }
}
