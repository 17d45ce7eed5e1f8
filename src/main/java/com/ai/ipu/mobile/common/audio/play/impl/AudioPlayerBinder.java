package com.ai.ipu.mobile.common.audio.play.impl;

import android.media.MediaPlayer;
import android.os.Binder;

import java.io.File;
import java.io.IOException;

/**
 * 音频播放控制,由AudioPlayerService在绑定时返回
 */
public class AudioPlayerBinder extends Binder {
	/**
	 * Created with the binder, so listeners and the audio session id can be taken before play().
	 */
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private File audioFile;

	/**
	 * @param audioFile
	 *            要播放的音频文件
	 */
	public void setAudioFile(File audioFile) {
		this.audioFile = audioFile;
	}

	/**
	 * @return 播放器
	 */
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * 播放setAudioFile设置的文件
	 * 
	 * @throws IOException
	 *             文件无法读取
	 */
	public void play() throws IOException {
		mediaPlayer.setDataSource(audioFile.getAbsolutePath());
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	/**
	 * 释放播放器,之后不可再播放
	 */
	public void release() {
		mediaPlayer.release();
	}
}
