/*
 * Plays a looping alarm sound and a repeating vibration on this device for a mild or high alert
 * level, and stops both for level zero. The constructor sets up one MediaPlayer on the alarm
 * stream with a bundled asset as its data source. alert() prepares that player again, starts
 * vibration, asks for audio focus and only then starts playback. stopAlert() undoes this and gives
 * focus back, and uninit() cancels the timer, releases the player and closes the asset descriptor.
 */
package com.mediatek.pxpfmp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DefaultAlerter {
    private static final String TAG = "DefaultAlerter";
    
    //Control
    private static final int stopDelayMs = 3 * 1 * 1000;
    /**
     * Integer division makes 60 / 20 equal 3, so this is 3000 ms, the same as the stop delay
     * above.
     */
    private static final int startDelayMs = 60 / 20 * 1000;
  
    //Alarm sound parameters
    private static final int volume = 10;
    private static final String alarmSoundPath = "music/Alarm_Beep_03.ogg";
    /**
     * Android vibration pattern of a 500 ms wait then 500 ms of vibration; alert() repeats it from
     * index 0 until vibrator.cancel() is called.
     */
    private static final long[] vibratePattern = {500, 500};
    
    //Android objects
    private final Context context;
    final AudioManager audioManager;
    private final Vibrator vibrator;
    final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioFocusAlerterListener(this);
    /**
     * One player serves the object's whole life; its data source is set once in the constructor,
     * so every alert replays the same asset.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Kept open because the player reads from its file descriptor; it is closed only in uninit().
     */
    private AssetFileDescriptor alarmFileDescriptor;

    //Internal class fields
    private final Timer timer = new Timer();
    /**
     * Assigned only after playback has started, and nothing here resets it to null, so once an
     * alert has played, stopAlert() takes the stopping branch and returns true.
     */
    private TimerTask alertTimerTask;

    DefaultAlerter(Context context) {
        Log.v(TAG, "DefaultAlerter");
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
          
        final AssetManager assetManager = context.getAssets();
        try {
            alarmFileDescriptor = assetManager.openFd(alarmSoundPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "mMediaPlayer = " + mediaPlayer);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mediaPlayer.setOnCompletionListener(new PlaybackRestartListener(this));
        mediaPlayer.setVolume(volume, volume);
        // With looping on, the asset plays over and over until stopAlert() calls stop().
        mediaPlayer.setLooping(true);
        try {
            // Gives the player its data once; alert() calls prepare() before every start, which is
            // also what lets it restart after an earlier stop().
            mediaPlayer.setDataSource(alarmFileDescriptor.getFileDescriptor(),
                    alarmFileDescriptor.getStartOffset(),
                    alarmFileDescriptor.getLength());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Uri queryBeepRingtoneUri() {
        RingtoneManager mRingtoneManager = new RingtoneManager(context);
        mRingtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = mRingtoneManager.getCursor();

        int idTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
        while (cursor.moveToNext()) {
            if (cursor.getString(idTitle).equalsIgnoreCase("Beep-Beep-Beep Alarm")) {
                break;
            }
        }

        cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        String uriStr = cursor.getString(2);
        Log.d(TAG, "uriStr = " + uriStr);
        cursor.close();
        return Uri.parse(uriStr);
    }
    
    private void createTimerTask() {
        Log.v(TAG, "setTimerTask");
        alertTimerTask = new TimeoutStopTask(this);
    }

    /**
     * Vibration is always cancelled, but the player is stopped and focus abandoned only if an
     * alert has started at least once; the return value says which of the two happened.
     */
    final boolean stopAlert() {
        Log.v(TAG, "stopAlert");
        vibrator.cancel();
        boolean ret = false;
        if (alertTimerTask != null) {
            alertTimerTask.cancel();
            mediaPlayer.stop();
            audioManager.abandonAudioFocus(audioFocusListener);
            ret = true;
        } else {
            Log.e(TAG,"mTimerTask is null!");
        }
        return ret;
    }

    /**
     * Returns true when a mild or high alert has started playing or when level zero went through
     * the stopping path; false for an unknown level, a failed prepare or refused audio focus.
     */
    public final boolean alert(int level) {
        Log.d(TAG, "alert: level = " + level);
        if (vibrator == null || mediaPlayer == null) {
            return false;
        }
        int requestVal;
        boolean ret = false;
        switch (level) {
            case BlePxpFmpConstants.FMP_LEVEL_MILD:
            case BlePxpFmpConstants.FMP_LEVEL_HIGH:
                Log.d(TAG, "mMediaPlayer.isPlaying() = " + mediaPlayer.isPlaying());
                // A running alert is stopped first, so that prepare() below is called on a stopped
                // player rather than a playing one.
                if (mediaPlayer.isPlaying()) {
                    stopAlert();
                }
                vibrator.vibrate(vibratePattern, 0);
                try {
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // Focus is requested after vibration has started. On refusal the vibration and the
                // prepared player are stopped and this returns false.
                requestVal = audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != requestVal) {
                    Log.e(TAG, "Requset Audio Focus fail, result = " + requestVal);
                    vibrator.cancel();
                    mediaPlayer.stop();
                    return false;
                }
                mediaPlayer.start();
                // Recording the task is what lets a later stopAlert() or level-zero call stop the
                // player and abandon focus.
                createTimerTask();
                ret = true;
                break;
            case BlePxpFmpConstants.FMP_LEVEL_NO:
                ret = stopAlert();
                break;
            default:
                Log.e(TAG, "Invalid level");
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Always returns true; a failure to close the asset is only logged.
     */
    public final boolean uninit() {
        stopAlert();
        timer.cancel();
        mediaPlayer.release();
        try {
            alarmFileDescriptor.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return true;
    }
}
