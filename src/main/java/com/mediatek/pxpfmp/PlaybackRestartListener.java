/*
 * Rewinds a MediaPlayer to its start when playback completes; it only seeks and does not start
 * playing again.
 */
package com.mediatek.pxpfmp;

import android.media.MediaPlayer;

class PlaybackRestartListener implements MediaPlayer.OnCompletionListener {
    final DefaultAlerter alerter;

    PlaybackRestartListener(DefaultAlerter paramDefaultAlerter) {
        super();
        alerter = paramDefaultAlerter;
    }

    public void onCompletion(MediaPlayer paramMediaPlayer) {
        paramMediaPlayer.seekTo(0);
    }
}
