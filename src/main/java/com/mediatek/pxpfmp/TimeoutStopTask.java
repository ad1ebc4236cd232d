/*
 * Timer task that stops the alerter's media player when its delay expires; it runs on the Timer's
 * thread, not the caller's.
 */
package com.mediatek.pxpfmp;

import android.util.Log;

import java.util.TimerTask;

class TimeoutStopTask extends TimerTask {
    final DefaultAlerter alerter;

    TimeoutStopTask(DefaultAlerter paramDefaultAlerter) {
        super();
        alerter = paramDefaultAlerter;
    }

    public void run() {
        Log.e("DefaultAlerter", "TimeTask timeout, stop MediaPlayer");
        alerter.mediaPlayer.stop();
    }
}
