/*
 * Receives music player broadcasts and keeps the latest track name and play state in static
 * fields. Each update is forwarded to the remote device as a space-separated text record through
 * RemoteMusicController.sendMusicInfo.
 */
package com.mediatek.ctrl.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * simply receiver the music broadcast.
 */
public class MusicNowPlayingReceiver extends BroadcastReceiver {
	private static final String TAG = "AppManager/Music/Controller";
	/**
	 * These are static so RemoteMusicController can read the last values through the getters. An
	 * intent without the matching extra leaves the previous value in place.
	 */
	private static String mTrackName = "";
	private static boolean mPlayStatus = false;
	
	/**
	 * @return flag of play status
	 */
	public static boolean getPlayStatus() {
		return mPlayStatus;
	}
	
	/**
	 * @return name of music name
	 */
	public static String getTrackName() {
		return mTrackName;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int playStatus = 0; 
		if (intent.hasExtra("playing")) { 		
			mPlayStatus = intent.getBooleanExtra("playing", false); 
		}

		if (mPlayStatus) {
			playStatus = 1;
		} else {
			playStatus = 0;
		}
		
		if (intent.hasExtra("track")) {
			mTrackName = intent.getStringExtra("track");
			if (mTrackName == null) {
				mTrackName = "";
			}
		}
		
		// The length field is the track name's byte count, not its character count; track Song
		// while playing gives D 0 00 31 4 Song 30 1 1 FF.
		String musicinfo = "D 0 00 31 " + mTrackName.getBytes().length + " " + mTrackName + 
			" 30 1 " + playStatus + " FF";

		Log.i(TAG, "onReceive, mAudioTrackName = " + mTrackName + " playstatus = " + playStatus);
	
		byte[] dataInfo = null;
		if (musicinfo != null) {
			dataInfo = musicinfo.getBytes();
			RemoteMusicController ctrl = RemoteMusicController.getInstance();
			ctrl.sendMusicInfo(dataInfo);
		}
	}
		
}
