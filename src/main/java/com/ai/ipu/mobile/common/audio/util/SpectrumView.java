/*
 * Draws a bar chart of the frequency spectrum of a playing audio session. The constructor attaches
 * a Visualizer at its largest capture size with FFT capture only, at half the maximum rate. Each
 * capture is stored in fft and postInvalidate schedules onDraw, which samples 32 frequency bins
 * into bars. The visualizer is released when the view leaves its window.
 */
package com.ai.ipu.mobile.common.audio.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.view.View;

/**
 * 音频频谱控件,以柱状图显示播放器音频会话的FFT数据
 */
public class SpectrumView extends View {
	private static final String TAG = "SpectrumView";
	private static final int BAR_COUNT = 32;
	private final Paint paint = new Paint();
	private Visualizer visualizer;
	private byte[] fft;

	/**
	 * @param context
	 *            上下文
	 * @param audioSessionId
	 *            播放器的音频会话id(MediaPlayer.getAudioSessionId())
	 */
	public SpectrumView(Context context, int audioSessionId) {
		super(context);
		paint.setColor(Color.rgb(0, 160, 233));
		try {
			visualizer = new Visualizer(audioSessionId);
			// Index 1 of the range is the largest capture size, giving the finest frequency
			// resolution.
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
					// waveform capture is off, see the flags below
				}

				@Override
				public void onFftDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
					fft = data;
					// postInvalidate may be called from any thread, unlike invalidate.
					postInvalidate();
				}
			}, Visualizer.getMaxCaptureRate() / 2, false, true);
			visualizer.setEnabled(true);
		} catch (RuntimeException e) {
			// e.g. no RECORD_AUDIO permission: playback goes on without a spectrum
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The field is read once so a capture arriving during the draw cannot swap the array
		// between bars.
		byte[] data = fft;
		if (data == null) {
			return;
		}
		// data[2k], data[2k+1] are the real and imaginary parts of bin k (1 <= k < n)
		int n = data.length / 2;
		float barWidth = (float) getWidth() / BAR_COUNT;
		int height = getHeight();
		for (int i = 0; i < BAR_COUNT; i++) {
			// Spreads 32 bars over bins 1 to n-1, skipping bin 0; with a 1024-byte capture n is
			// 512, so bar 0 reads bin 1 and bar 31 reads bin 1 + 31*511/32 = 496.
			int k = 1 + i * (n - 1) / BAR_COUNT;
			float magnitude = (float) Math.hypot(data[2 * k], data[2 * k + 1]);
			// Components are signed bytes, so a magnitude of 128 fills the view height, and larger
			// values, up to about 181, are clamped to it.
			float barHeight = Math.min(height, magnitude / 128 * height);
			// The 1-pixel inset on each side leaves a gap between neighbouring bars.
			canvas.drawRect(i * barWidth + 1, height - barHeight, (i + 1) * barWidth - 1, height, paint);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (visualizer != null) {
			visualizer.release();
			// Clearing the field keeps a later detach from releasing twice.
			visualizer = null;
		}
	}
}
