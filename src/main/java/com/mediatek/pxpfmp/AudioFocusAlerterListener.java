package com.mediatek.pxpfmp;

import android.media.AudioManager;
import android.util.Log;

class AudioFocusAlerterListener implements AudioManager.OnAudioFocusChangeListener {
    final DefaultAlerter alerter;

    AudioFocusAlerterListener(DefaultAlerter paramDefaultAlerter) {
        super();
        alerter = paramDefaultAlerter;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // -2 is a transient focus loss and -1 a permanent one. Both stop the alert and give focus
        // back, while a gain (1) only logs.
        if (focusChange == -2) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_LOSS_TRANSIENT");
            alerter.stopAlert();
            alerter.audioManager.abandonAudioFocus(alerter.audioFocusListener);
        } else if (focusChange == 1) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_GAIN");
        } else if (focusChange == -1) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_LOSS");
            alerter.stopAlert();
            alerter.audioManager.abandonAudioFocus(alerter.audioFocusListener);
        }
    }
}
