/*
 * Binds AudioPlayerActivity to a real AudioPlayerService binder and checks that it plays a file,
 * shows a spectrum view and closes itself when playback ends. The test first registers fake media
 * info for the file, so the shadow MediaPlayer knows its duration. It then gives the application
 * the binder to return for the service's component. With that binding in place, the activity's
 * bindService call reaches the same binder the test inspects. A missing path and a nonexistent
 * file must both return result code 1 without binding.
 */
package com.ai.ipu.mobile.common.audio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.ai.ipu.mobile.common.audio.play.AudioPlayerService;
import com.ai.ipu.mobile.common.audio.play.impl.AudioPlayerBinder;
import com.ai.ipu.mobile.common.audio.util.SpectrumView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

	/**
	 * The audio file is empty; ShadowMediaPlayer plays it from the registered MediaInfo instead of
	 * its content.
	 */
	@Test
	public void playsTheFileWithSpectrumAndClosesAtTheEnd() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File audio = new File(app.getFilesDir(), "a.m4a");
		assertTrue(audio.createNewFile());
		// Duration 2000 ms with zero preparation delay, so playback can start as soon as the main
		// looper runs.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent bind = new Intent(app, AudioPlayerService.class);
		AudioPlayerBinder binder = (AudioPlayerBinder) Robolectric.buildService(AudioPlayerService.class, bind)
				.create().get().onBind(bind);
		// Without this, bindService from the activity would not get the binder created above.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);

		ActivityController<AudioPlayerActivity> c = Robolectric.buildActivity(AudioPlayerActivity.class,
				new Intent().putExtra("path", audio.getAbsolutePath())).setup();
		AudioPlayerActivity screen = c.get();
		// Lets the queued service connection and prepare callbacks run before playback is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(binder.getMediaPlayer().isPlaying());
		ViewGroup content = screen.findViewById(android.R.id.content);
		// The spectrum view is the first child of the layout's root view.
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof SpectrumView);
		assertFalse(screen.isFinishing());
		// 2100 ms passes the 2000 ms duration, so completion fires and the activity finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(screen.isFinishing());
		c.destroy();
		// Destroying the activity must release its single service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		// Covers both a null path and a path to a file that does not exist.
		for (String path : new String[] { null, audio + "x" }) {
			screen = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent().putExtra("path", path)).setup().get();
			assertEquals(1, shadowOf(screen).getResultCode());
			assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		}
	}
}
