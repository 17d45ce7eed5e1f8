/*
 * Records microphone audio to a new .m4a file named by the millisecond clock in a fixed directory.
 * start releases any earlier recorder, then configures a fresh MediaRecorder in the order the
 * platform requires: source, format, encoder, output file, prepare, start. stop ends the recording
 * and always releases the recorder, after which getRecordFile points at the finished file.
 */
package com.ai.ipu.mobile.common.audio.record.impl;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音,每次start在指定目录下新建一个文件
 */
public class AudioRecorder {
	private final String path;
	private MediaRecorder mediaRecorder;
	private File recordFile;

	/**
	 * @param path
	 *            录音文件存放目录
	 */
	public AudioRecorder(String path) {
		this.path = path;
	}

	/**
	 * 开始录音(AAC编码,.m4a文件)
	 * 
	 * @throws IOException
	 *             录音准备失败
	 */
	public void start() throws IOException {
		// Lets start be called again while a recorder is open; the previous one is released
		// without stop.
		release();
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		recordFile = new File(dir, System.currentTimeMillis() + ".m4a");
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
		mediaRecorder.prepare();
		mediaRecorder.start();
	}

	/**
	 * 停止录音,录音器随之释放;录音过短时MediaRecorder.stop会抛出RuntimeException
	 */
	public void stop() {
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} finally {
				// Runs even when stop throws, so the exception still reaches the caller while the
				// recorder is freed and cleared.
				release();
			}
		}
	}

	/**
	 * @return 最近一次start创建的录音文件,未开始过时为null
	 */
	public File getRecordFile() {
		return recordFile;
	}

	/**
	 * 释放录音器,可重复调用
	 */
	public void release() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			// Clearing the field makes a second release or stop do nothing.
			mediaRecorder = null;
		}
	}
}
