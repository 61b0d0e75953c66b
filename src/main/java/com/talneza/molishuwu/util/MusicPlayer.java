/*
 * Plays local files, server files and raw resources through one MediaPlayer. Each prepare resets
 * the player and records the path and whether preparation is asynchronous. The single
 * OnPreparedListener starts playback for asynchronous prepares, while the synchronous paths call
 * start themselves. stopPlay releases the player, after which it cannot be used again.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;

import com.talneza.molishuwu.R;

/**
 * 音频播放，所有播放共用一个MediaPlayer，监听只需设置一次
 */
public class MusicPlayer {
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private String path;
	private boolean isAsync;

	public MusicPlayer() {
		//异步准备完成后开始播放
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The flag ties this automatic start to prepareAsync calls, so prepareAudio never
				// starts playback here.
				if (isAsync) {
					mp.start();
				}
			}
		});
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	//准备本地音频，不播放
	public void prepareAudio(String absPath) {
		prepare(absPath, false);
	}

	//播放本地音频
	public void playAudio(String absPath) {
		// Starts only if preparation succeeded; a failed prepare leaves the player reset.
		if (prepare(absPath, false)) {
			mediaPlayer.start();
		}
	}

	//播放服务器音频（异步准备）
	public void playWebAudio(Context context, String path) {
		// The URL is the upload base address from resources plus the path; playback starts from
		// the listener once preparation completes.
		prepare(context.getString(R.string.appIpUpload) + path, true);
	}

	//播放服务器音频（同步准备，在子线程调用）
	public void playWebAudioMainThread(Context context, String path) {
		// prepare blocks while the stream loads, which is why this must run off the main thread.
		if (prepare(context.getString(R.string.appIpUpload) + path, false)) {
			mediaPlayer.start();
		}
	}

	private boolean prepare(String path, boolean async) {
		// The path is recorded even if preparation then fails.
		this.path = path;
		isAsync = async;
		try {
			// reset returns the player to the idle state that setDataSource requires, whatever it
			// was doing before.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			if (async) {
				mediaPlayer.prepareAsync();
			} else {
				mediaPlayer.prepare();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//播放res/raw中的音效
	public void playRawAudio(Context context, int rawId) {
		// Cleared so the async setting of an earlier call does not carry over to this sound.
		isAsync = false;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId));
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startPlay() {
		mediaPlayer.start();
	}

	public void pausePlay() {
		// pause is called only while playing, so it is never called in a state where pausing is
		// not allowed.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	//释放，在onDestroy中调用
	public void stopPlay() {
		mediaPlayer.release();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public String getPath() {
		return path;
	}

	//音频时长（毫秒），用临时的MediaPlayer读取，不影响正在播放的
	public int getDuration(String path) {
		// A separate player leaves the shared one untouched; it is released in every case, and 0
		// is returned on failure.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
			mp.prepare();
			return mp.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			mp.release();
		}
	}

	//当前音频时长（毫秒）
	public int getDurationNow() {
		return mediaPlayer.getDuration();
	}
}
