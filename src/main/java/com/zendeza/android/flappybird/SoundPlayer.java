/*
 * Loads five game sound effects into a SoundPool that is capped at 8 simultaneous streams on the
 * music stream. It plays a sound by ID with a chosen loop count and frees the pool when release is
 * called.
 */
package com.zendeza.android.flappybird;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.SoundPool;

import com.zendeza.android.taskmanager.R;

import java.util.HashMap;

/**
 * 游戏中声音的播放类
 */
public class SoundPlayer {
	private MainActivity mainActivity;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> map;
	
	@SuppressLint("UseSparseArrays")
	public SoundPlayer(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		map = new HashMap<Integer, Integer>();
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	}
	
	public void initSounds() {
		// Keys 1 to 5 hold the IDs returned by load.
		map.put(1, soundPool.load(mainActivity, R.raw.flappy, 1));
		map.put(2, soundPool.load(mainActivity, R.raw.pass, 1));
		map.put(3, soundPool.load(mainActivity, R.raw.hit, 1));
		map.put(4, soundPool.load(mainActivity, R.raw.die, 1));
		map.put(5, soundPool.load(mainActivity, R.raw.swooshing, 1));
	}
	
	public void playSound(int sound, int loop) {
		// The argument goes straight to play as the sound ID, at full volume on both sides,
		// priority 1 and normal rate.
		soundPool.play(sound, 1, 1, 1, loop, 1);
	}
	
	// 释放音效资源
	public void release() {
		soundPool.release();
	}
	
}
