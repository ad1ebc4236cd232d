/*
 * Bridges a remote device to the phone's music playback. Each incoming text command is split on
 * spaces, and its fifth field selects a media key, a volume change or an info request; replies go
 * back through sendMusicInfo with a fixed header. Media keys go to one chosen player package, or
 * to every media button receiver when no package is set or the package has no such receiver. Key
 * events, receiver registration and volume control all depend on the context and audio manager
 * stored by setContext. While connected, a MusicNowPlayingReceiver listens for player metadata
 * broadcasts.
 */
package com.mediatek.ctrl.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.mediatek.wearable.Controller;

import java.util.HashSet;
import java.util.List;

public class RemoteMusicController extends Controller {
	private static final String CLASS_TAG = "RemoteMusicController";
	/**
	 * These tags open every outgoing header, and RECEIVER_TAG is the only tag registered for
	 * incoming messages.
	 */
	private static final String SENDER_TAG = "mtk_msctrl";
	private static final String RECEIVER_TAG = "msctrl_apk";
	private static final String TAG = "AppManager/Music/Controller";
	
	/**
	 * Command codes read from field 4 of an incoming message (POSITION_OF_COMMAND plus 4). EXIT is
	 * accepted but triggers nothing.
	 */
	public static final int POSITION_OF_COMMAND = 0;
	public static final int POSITION_OF_LAUNCH = 1;
	public static final int POSITION_OF_EXIT = 2;
	public static final int POSITION_OF_PLAY = 3;
	public static final int POSITION_OF_PAUSE = 4;
	public static final int POSITION_OF_VOLUME_UP = 5;
	public static final int POSITION_OF_VOLUME_DOWN = 6;
	public static final int POSITION_OF_PREV = 7;
	public static final int POSITION_OF_NEXT = 8;
	public static final int POSITION_OF_GET_INFO = 9;
	public static final int POSITION_OF_NOTIFY = 13;
	
	private static RemoteMusicController instance;
	private Context mContext;
	private String musicAppPackage = null;
	private AudioManager audioManager = null;
	/**
	 * Created once here, then registered with the context on connect and unregistered on
	 * disconnect.
	 */
	private final MusicNowPlayingReceiver nowPlayingReceiver;

	public RemoteMusicController() {
		super(CLASS_TAG, 9);
		HashSet<String> receiversTag = new HashSet<String>();
		receiversTag.add(RECEIVER_TAG);
		super.setReceiverTags(receiversTag);
		if (mContext != null) {
			audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}
		nowPlayingReceiver = new MusicNowPlayingReceiver();
	}
	
	/**
	 * Creates the shared instance lazily; MusicNowPlayingReceiver reaches the controller through
	 * this method.
	 */
	public static RemoteMusicController getInstance() {
		if (instance != null) {
			return instance;
		}
		
		instance = new RemoteMusicController();
		return instance;
	}
	
	private void routeKeyEvent(int keyCode) {
		// With no player package chosen, the key goes to all media button receivers; otherwise
		// sendKeyEventToApp targets the chosen player.
		if (musicAppPackage == null || musicAppPackage == "") {
			broadcastKeyEvent(keyCode);
		} else {
			sendKeyEventToApp(keyCode);
		}
	}

	/**
	 * Sends a down event and then an up event for the same key code, both stamped with the current
	 * uptime, as ordered broadcasts with no result receiver.
	 */
	private void broadcastKeyEvent(int keyCode) {
		Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent downEvent = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0);
		keyDown.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

		Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent upEvent = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0);
		keyUp.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);

		mContext.sendOrderedBroadcast(keyDown, null, null, null, -1, null, null);
		mContext.sendOrderedBroadcast(keyUp, null, null, null, -1, null, null);
	}
	
	private void sendKeyEventToApp(int keyCode) {
		boolean appFindFlag = false;

		// start the music app and send the key event to it.
		PackageManager pm = mContext.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Lists every broadcast receiver that handles media button intents and keeps the first
		// whose package equals the chosen player package.
		List<ResolveInfo> appList = pm.queryBroadcastReceivers(intent,
				PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
		ResolveInfo mMusicRecInfo = null;
		for (ResolveInfo info : appList) {
			if (info == null) {
				continue;
			}
			ComponentName compName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			
			if (musicAppPackage.equals(compName.getPackageName())) {
				appFindFlag = true;
				mMusicRecInfo = info;
				break;
			}
		}
		// If the chosen package has no such receiver, the key falls back to the untargeted
		// broadcast.
		if (appFindFlag == false){
			broadcastKeyEvent(keyCode);
			return;
		}
		// When the package has a launch intent, the player is started before the keys are sent;
		// without one, the keys are still sent.
		Intent startMusicAppIntent = pm.getLaunchIntentForPackage(musicAppPackage);
        if (startMusicAppIntent != null ) { // this will start the target music app.
        	mContext.startActivity(startMusicAppIntent);
        }

		Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent downEvent = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0);
		keyDown.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);

		Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent upEvent = new KeyEvent(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0);
		keyUp.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
		
		// Setting the component sends both events only to the matched receiver instead of every
		// media button handler.
		keyDown.setComponent(new ComponentName(mMusicRecInfo.activityInfo.packageName, mMusicRecInfo.activityInfo.name));
		keyUp.setComponent(new ComponentName(mMusicRecInfo.activityInfo.packageName, mMusicRecInfo.activityInfo.name));
		
		mContext.sendOrderedBroadcast(keyDown, null, null, null, -1, null, null);
		mContext.sendOrderedBroadcast(keyUp, null, null, null, -1, null, null);
	}

	@Override
	public void init() {
		super.init();
	}
	
	@Override
	public void onConnectionStateChange(int state) {
		super.onConnectionStateChange(state);
		// On connect, E FF goes to the remote device and the now-playing receiver starts listening
		// for the listed player actions. On disconnect, that receiver is unregistered.
		if (state == STATE_CONNECTED) {
    		String musicinfo = "E FF";
    		byte[] dataInfo = musicinfo.getBytes();
    		sendMusicInfo(dataInfo);
    		
    		IntentFilter iF = new IntentFilter(); 
    		iF.addAction("com.amazon.mp3.metachanged");
    		iF.addAction("com.andrew.apollo.metachanged");
    		iF.addAction("com.android.music.metachanged");
    		iF.addAction("com.android.music.playstatechanged");
    		iF.addAction("com.htc.music.metachanged");
    		iF.addAction("com.miui.player.metachanged");
    		iF.addAction("com.rdio.android.metachanged");
    		iF.addAction("com.real.IMP.metachanged");
    		iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
    		iF.addAction("com.sec.android.app.music.metachanged");
    		iF.addAction("com.sonyericsson.music.metachanged");
    		if (mContext != null) {
    			mContext.registerReceiver(nowPlayingReceiver, iF);
    		}
    	} else if (state == STATE_DISCONNECTED) {
    		if (mContext != null) {
    			mContext.unregisterReceiver(nowPlayingReceiver);
    		}
    	}
	}

	@Override
	public void onReceive(byte[] data) {
		super.onReceive(data);
		String result = new String(data);
		Log.i(TAG, "onReceive, command = " + result);
		String [] commands = result.split(" ");
		int playStatus;
		
		int command;
		// Example: in a b c d 3 the fifth field is 3, which maps to a play key. With fewer than
		// five fields, or a non-number there, the exception is printed and the message is ignored.
		try {
			command = Integer.valueOf(commands[POSITION_OF_COMMAND + 4]);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		switch (command) {
		case POSITION_OF_LAUNCH:
			routeKeyEvent(KeyEvent.KEYCODE_MUSIC);
			break;
		case POSITION_OF_EXIT:
			break;

		case POSITION_OF_PLAY:
			routeKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY);
			break;

		case POSITION_OF_PAUSE:
			routeKeyEvent(KeyEvent.KEYCODE_MEDIA_PAUSE);
			break;

		case POSITION_OF_VOLUME_UP:
			// Volume changes apply to the music stream, show the system volume UI and suppress the
			// feedback sound; without an audio manager they are skipped.
			if (audioManager != null) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI
								| AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
			break;
			
		case POSITION_OF_VOLUME_DOWN:
			if (audioManager != null) {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI
								| AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}
			break;

		case POSITION_OF_PREV:
			routeKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			break;

		case POSITION_OF_NEXT:
			routeKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
			break;

		case POSITION_OF_GET_INFO:
			// Info requests need a sixth field, the action id, which is echoed back in the reply.
			if (commands.length < 6) {
				Log.e(TAG, "onReceive, get info command too short");
				break;
			}
			String actionID = commands[5];
			MusicInfo musicinfo = new MusicInfo();
			// Track name and play state are the static values the now-playing receiver last saw.
			// Volume stays 0 when no audio manager is set.
			musicinfo.songName = MusicNowPlayingReceiver.getTrackName();
			musicinfo.playStatus = MusicNowPlayingReceiver.getPlayStatus();
			if (audioManager != null) {
				musicinfo.volume =
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			}	
			if (musicinfo.playStatus) {
				playStatus = 1;
			} else {
				playStatus = 0;
			}
			// Example: action id 7, song Hi, playing, volume 5 gives 9 7 00 31 2 Hi 30 1 1 32 1 5
			// FF. The length field is the song name's byte count.
			String musicInfoString = "9 " + actionID + " 00 31 "
				+ musicinfo.songName.getBytes().length + " " + musicinfo.songName +
				" 30 1 " + playStatus + " 32 1 " + musicinfo.volume + " FF";
			Log.i(TAG, "onReceive, musicinfo.songname = " + musicinfo.songName + 
					" playstatus = " + playStatus);
			sendMusicInfo(musicInfoString.getBytes());
			break;
		default:
			break;
		}

	}

	@Override
	public void send(String command, byte[] data, boolean isDataRaw, boolean isMoreFragment, int reserved) {
		// Exceptions from the base send are printed and swallowed, so callers of sendMusicInfo are
		// never told about a failed send.
		try {
			super.send(command, data, isDataRaw, isMoreFragment, reserved);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void sendMusicInfo(final byte[] data){
        // The header is the two tags, two zeros and the payload byte count, each followed by a
        // space; 12 bytes give "mtk_msctrl msctrl_apk 0 0 12 ". The payload goes out with
        // isDataRaw set to true.
        String headerString = SENDER_TAG + " " + RECEIVER_TAG + " " + 0 + " " + 0 + " " + 
	        data.length + " ";
        send(headerString, data, true, false, 0);
    }
	
	public void setContext(Context context) {
		// Also refreshes the audio manager; a null context leaves the previous audio manager in
		// place.
		mContext = context;
		if (mContext != null) {
			audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	public void setMusicApp(final String packageName) {
		// Null clears the choice, so routeKeyEvent then broadcasts keys to all receivers.
		musicAppPackage = packageName;
	}

	@Override
	public void tearDown() {
		super.tearDown();
	}
}
