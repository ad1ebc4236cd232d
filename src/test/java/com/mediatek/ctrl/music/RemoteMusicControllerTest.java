/*
 * Checks that commands from the watch become media keys or volume steps on the phone, and that
 * player broadcasts are sent back to the watch as info messages. Messages on the link are read as
 * text: tag, tag, two numbers, payload length, then a payload of the command code and its
 * arguments. Broadcasts are checked through the shadow's list of sent intents, which keeps growing
 * within a test, so the counts below add up across steps.
 */
package com.mediatek.ctrl.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteMusicControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns every intent the application has broadcast so far in this test, oldest first.
     */
    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Returns the key event of the newest broadcast; each key command sends a pair, so this is the
     * second of the pair.
     */
    private KeyEvent lastKey() {
        List<Intent> sent = broadcasts();
        return sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    }

    @Test
    public void watchControlsThePlayerAndHearsWhatPlays() throws Exception {
        Watch watch = Watch.connect();
        // The controller greets a new link with this message; its length 4 is that of "E FF".
        assertEquals("mtk_msctrl msctrl_apk 0 0 4 E FF", watch.greeting);

        watch.send("mtk_msctrl msctrl_apk 0 0 3");
        // Command 3 yields two broadcasts, and the last is the release of media play.
        Watch.waitFor(() -> broadcasts().size() == 2);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, lastKey().getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, lastKey().getAction());

        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song").putExtra("playing", true));
        // A metachanged broadcast with a track and a playing flag is answered at once on the link;
        // 26 is the length of the payload that follows.
        assertEquals("mtk_msctrl msctrl_apk 0 0 26 D 0 00 31 4 Song 30 1 1 FF", watch.read());

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        watch.send("mtk_msctrl msctrl_apk 0 0 9 7");
        // Command 9 with action ID 7 answers with the same track info plus the current volume 7,
        // which raises the length to 33.
        assertEquals("mtk_msctrl msctrl_apk 0 0 33 9 7 00 31 4 Song 30 1 1 32 1 7 FF", watch.read());

        // The link ends: player broadcasts are no longer heard.
        watch.close();
        // Closing the link unregisters the player receiver, so waiting on that shows the teardown
        // finished.
        Watch.waitFor(() -> !shadowOf(app).hasReceiverForIntent(new Intent("com.android.music.metachanged")));
    }

    @Test
    public void keysGoToTheChosenPlayerVolumeFollowsAndBadCommandsAreIgnored() throws Exception {
        Watch watch = Watch.connect();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        watch.send("mtk_msctrl msctrl_apk 0 0 5");
        // Command 5 raises the music stream by one step and command 6 lowers it. Neither
        // broadcasts anything, which is why the first key count below is 2.
        Watch.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        watch.send("mtk_msctrl msctrl_apk 0 0 6");
        Watch.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);

        // A chosen player without a media-button receiver: the keys go to all.
        RemoteMusicController.getInstance().setMusicApp("com.example.none");
        watch.send("mtk_msctrl msctrl_apk 0 0 8");
        Watch.waitFor(() -> broadcasts().size() == 2);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, lastKey().getKeyCode());
        // A null component means the key went out as a broadcast for any receiver.
        assertNull(broadcasts().get(1).getComponent());

        ComponentName player = new ComponentName("com.example.player", "com.example.player.Buttons");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(player);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(player, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        RemoteMusicController.getInstance().setMusicApp("com.example.player");
        watch.send("mtk_msctrl msctrl_apk 0 0 7");
        Watch.waitFor(() -> broadcasts().size() == 4);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, lastKey().getKeyCode());
        // Once a package with an ACTION_MEDIA_BUTTON receiver is chosen, the key is addressed to
        // that receiver.
        assertEquals(player, broadcasts().get(3).getComponent());

        // Too short, not a number, a get-info without its action ID: nothing is sent or broadcast.
        watch.send("mtk_msctrl msctrl_apk 0");
        watch.send("mtk_msctrl msctrl_apk 0 0 x");
        watch.send("mtk_msctrl msctrl_apk 0 0 9");
        // This valid play command acts as a marker: broadcasts reach 6 only through its pair, so
        // the three bad commands before it sent none.
        watch.send("mtk_msctrl msctrl_apk 0 0 3");
        Watch.waitFor(() -> broadcasts().size() == 6);
        // None of the four commands drew a reply to the watch.
        assertEquals(0, watch.available());
    }
}
