/*
 * Plays one audio file named by the "path" extra. onCreate checks the file and binds
 * AudioPlayerService. onServiceConnected hands the file to the binder, shows a spectrum view tied
 * to the player's audio session and starts playback, and the player's completion finishes the
 * activity. onDestroy unbinds only when the bind succeeded, which isRegister records.
 */
package com.ai.ipu.mobile.common.audio.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.ai.ipu.mobile.common.audio.play.AudioPlayerService;
import com.ai.ipu.mobile.common.audio.play.impl.AudioPlayerBinder;
import com.ai.ipu.mobile.common.audio.util.SpectrumView;

import java.io.File;

/**
 * 音频播放Activity
 */
public class AudioPlayerActivity extends Activity {
	private static final String TAG = "AudioPlayerActivity";
	private File audioFile;
	private Intent result;
	private AudioPlayerBinder audioPlayerBinder = null;
	private boolean isRegister;
	private SpectrumView mVisualizerView;
	private LinearLayout mLinearLayout;
	private float VISUALIZER_HEIGHT = 100f;// 纹理显示时高度

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Intent intent = getIntent();
		String filePath = intent.getStringExtra("path");
		// The result is set to code 1 with an empty Intent before any check, so even an early
		// return for a missing path or file reports that code.
		result = new Intent();
		this.setResult(1, result);
		// With no path, or a file that does not exist, nothing is bound and no content view is
		// set; isRegister stays false, so onDestroy skips unbinding.
		if (filePath == null) {
			return;
		}
		audioFile = new File(filePath);
		if (!audioFile.exists()) {
			return;
		}

		// bind the player service, playback starts once connected
		isRegister = bindService(new Intent(this, AudioPlayerService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isRegister) {
			unbindService(connection);
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Already set by the bind; onDestroy unbinds whenever this is true.
			isRegister = true;
			audioPlayerBinder = (AudioPlayerBinder) service;
			// The file must be set before play() below; the completion listener is also attached
			// first, so the activity finishes when playback ends.
			audioPlayerBinder.setAudioFile(audioFile);
			audioPlayerBinder.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					AudioPlayerActivity.this.finish();
				}
			});
			showDisplay();
			try {
				audioPlayerBinder.play();
			} catch (Exception e) {
				// A failed play() is only logged; the activity stays open with the spectrum view
				// shown.
				error(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioPlayerBinder.release();
		}
	};

	/**
	 * 显示播放频谱
	 */
	private void showDisplay() {
		// 添加播放器纹理显示控件
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mVisualizerView = new SpectrumView(this, audioPlayerBinder.getMediaPlayer().getAudioSessionId());
		// Height is VISUALIZER_HEIGHT in dp turned into pixels: at density 2.0 the view is 100 ×
		// 2.0 = 200 px tall, filling the width.
		mVisualizerView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) (VISUALIZER_HEIGHT * getResources().getDisplayMetrics().density)));
		mLinearLayout.addView(mVisualizerView);

		setContentView(mLinearLayout);
	}

	/**
	 * @param e
	 *            播放异常
	 */
	private void error(Exception e) {
		Log.w(TAG, e.getMessage(), e);
	}

}
