/*
 * Handles audio focus changes for a DefaultAlerter: losing focus, whether transient or permanent,
 * stops the alert and releases focus, and gaining focus is only logged. Other focus codes, such as
 * a loss that allows ducking, match no branch and are ignored.
 */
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
        // A transient and a permanent focus loss both stop the alert and give focus back, while a
        // gain only logs.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_LOSS_TRANSIENT");
            alerter.stopAlert();
            // The system matches an abandon call to its request by listener object, so this passes
            // the listener stored on the alerter, which must be the one used when focus was
            // requested.
            alerter.audioManager.abandonAudioFocus(alerter.audioFocusListener);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_GAIN");
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.d("DefaultAlerter", "AUDIOFOCUS_LOSS");
            alerter.stopAlert();
            alerter.audioManager.abandonAudioFocus(alerter.audioFocusListener);
        }
    }
}
