/*
 * Holds the song name, volume and play state that RemoteMusicController gathers for its info
 * reply.
 */
package com.mediatek.ctrl.music;

class MusicInfo {
	String songName = null;
	int volume = 0;
	boolean playStatus = false;
	
	public MusicInfo() {
	}
	
	@Override
	public String toString() {
		return "MusicInfo[songname=" + songName 
			+ " volume=" + volume 
			+ " playstatus=" + playStatus + "]";
	}
}
