/*
 * Bound service that hands out one lazily created AudioPlayerBinder, shared by every bind, and
 * releases its player when the service is destroyed.
 */
package com.ai.ipu.mobile.common.audio.play;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ai.ipu.mobile.common.audio.play.impl.AudioPlayerBinder;

/**
 * 音频播放服务,绑定后通过AudioPlayerBinder控制播放
 */
public class AudioPlayerService extends Service {
	private AudioPlayerBinder audioPlayerBinder;

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) {
		if (audioPlayerBinder == null) {
			audioPlayerBinder = new AudioPlayerBinder();
		}
		return audioPlayerBinder;
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 最后一个客户端解绑后服务销毁,播放器随之释放
		if (audioPlayerBinder != null) {
			audioPlayerBinder.release();
		}
	}
}
