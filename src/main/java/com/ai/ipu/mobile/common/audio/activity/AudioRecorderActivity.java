/*
 * Records audio into the directory from DirectionUtil and returns the recorded file's path to the
 * caller. The "auto_play" extra picks the mode. By default the mic button's touch listener starts
 * the AudioRecorder on press and stops it on release, keeping the take only if it lasted
 * MIN_DURATION milliseconds. With the extra set, only the recording look is shown. onDestroy
 * releases the recorder in either case.
 */
package com.ai.ipu.mobile.common.audio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.common.audio.record.impl.AudioRecorder;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.util.DirectionUtil;

import java.io.File;

/**
 * 录音Activity
 */
public class AudioRecorderActivity extends Activity {
	private static final String TAG = "AudioRecorderActivity";
	/**
	 * Shortest kept recording in milliseconds; shorter takes are deleted.
	 */
	private long MIN_DURATION = 800;
	private ImageButton micButton;
	private TextView textView;
	private Intent result;
	private boolean autoPlay;
	private AudioRecorder audioRecorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_recorder);
		micButton = (ImageButton) findViewById(R.id.micButton);
		textView = (TextView) findViewById(R.id.recordLabel);

		DirectionUtil util = DirectionUtil.getInstance(this);

		String path = util.getAudioDirection(true);
		audioRecorder = new AudioRecorder(path);

		Intent intent = getIntent();
		autoPlay = intent.getBooleanExtra("auto_play", false);
		if (!autoPlay) {
			manualRecording();
		} else {
			autoRecording();
		}
	}

	/**
	 * 手工录音
	 */
	private void manualRecording() {
		micButton.setOnTouchListener(new OnTouchListener() {
			// Press time of the current gesture, overwritten on each ACTION_DOWN and compared at
			// release.
			private long start;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						audioRecorder.start();
					} catch (Exception e) {
						// A failed start is only logged; the button and label still switch to the
						// recording state.
						error(e);
					}
					start = System.currentTimeMillis();
					micButton.setImageResource(R.drawable.record_mic_press);
					textView.setText(getResources().getString(R.string.recording));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					long end = System.currentTimeMillis();
					try {
						audioRecorder.stop();
					} catch (Exception e) {
						error(e);
					}
					micButton.setImageResource(R.drawable.record_mic_normal);
					textView.setText(getResources().getString(R.string.pressTip));

					File file = audioRecorder.getRecordFile();

					// Example: held 500 ms gives 500 < 800, so the file is deleted and a retry tip
					// is shown; held 1200 ms returns its absolute path under RECORD_PATH with
					// result code 1 and finishes.
					if (end - start < MIN_DURATION) {
						FileUtil.deleteFile(file.getAbsolutePath());
						HintUtil.tip(AudioRecorderActivity.this, "时间太短了,再来一次吧!");
					} else {
						result = new Intent();
						result.putExtra("RECORD_PATH", file.getAbsolutePath());
						AudioRecorderActivity.this.setResult(1, result);
						AudioRecorderActivity.this.finish();
					}
				}
				// Returning false lets the button's own touch handling run. Because the button is
				// clickable it keeps getting events up to ACTION_UP or ACTION_CANCEL.
				return false;
			}
		});
	}

	/**
	 * 自动录音
	 */
	private void autoRecording() {
		micButton.setImageResource(R.drawable.record_mic_press);
		textView.setText(getResources().getString(R.string.recording));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Runs whether or not a recording was ever started; failures are only logged.
			audioRecorder.release();
		} catch (Exception e) {
			error(e);
		}
	}

	private void error(Exception e) {
		Log.w(TAG, e.getMessage(), e);
	}

}
