/*
 * Drives the microphone button of AudioRecorderActivity with touch events and checks the button
 * image, the label and the result. touch sends one event at (5, 5) and returns the resource id of
 * the drawable then shown. A press released at once must delete the recording file and show a
 * too-short toast. A hold of 850 ms must finish with result 1 and a path in the audio folder. With
 * auto_play the activity starts in the pressed state.
 */
package com.ai.ipu.mobile.common.audio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.common.audio.record.impl.AudioRecorder;
import com.ai.ipu.mobile.util.DirectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderActivityTest {

	/**
	 * Returns the resource id the button's current drawable was created from, so the pressed and
	 * normal images can be compared as ids.
	 */
	private int touch(ImageButton mic, int action) {
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
		return shadowOf(mic.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void holdRecordsAndShortPressGivesHint() throws Exception {
		AudioRecorderActivity screen = Robolectric.buildActivity(AudioRecorderActivity.class).setup().get();
		ImageButton mic = screen.findViewById(R.id.micButton);
		TextView label = screen.findViewById(R.id.recordLabel);
		// The audio folder that recordings are expected to land in.
		File dir = new File(DirectionUtil.getInstance(screen).getAudioDirection(false));

		assertEquals(R.drawable.record_mic_press, touch(mic, MotionEvent.ACTION_DOWN));
		assertEquals(screen.getString(R.string.recording), label.getText());
		// Reads the private recorder field to find the file this press writes to.
		File file = ReflectionHelpers.<AudioRecorder>getField(screen, "audioRecorder").getRecordFile();
		assertEquals(dir, file.getParentFile());
		// The file is created by hand so its deletion on the short release can be observed.
		assertTrue(file.createNewFile());
		assertEquals(R.drawable.record_mic_normal, touch(mic, MotionEvent.ACTION_UP));
		assertEquals(screen.getString(R.string.pressTip), label.getText());
		// A release right after the press counts as too short, so the partial file is deleted and
		// the activity stays open.
		assertFalse(file.exists());
		assertEquals("时间太短了,再来一次吧!", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		touch(mic, MotionEvent.ACTION_DOWN);
		// Real time is used because the recorder measures the hold duration itself; 850 ms is long
		// enough to keep the recording.
		Thread.sleep(850);
		touch(mic, MotionEvent.ACTION_UP);
		assertTrue(screen.isFinishing());
		assertEquals(1, shadowOf(screen).getResultCode());
		String path = shadowOf(screen).getResultIntent().getStringExtra("RECORD_PATH");
		assertEquals(dir, new File(path).getParentFile());

		screen = Robolectric.buildActivity(AudioRecorderActivity.class,
				new Intent().putExtra("auto_play", true)).setup().get();
		mic = screen.findViewById(R.id.micButton);
		// With auto_play true, recording begins on start, so the pressed image shows before any
		// touch.
		assertEquals(R.drawable.record_mic_press, shadowOf(mic.getDrawable()).getCreatedFromResId());
		// A release here does not switch back to the normal image, unlike the release of a manual
		// press.
		assertEquals(R.drawable.record_mic_press, touch(mic, MotionEvent.ACTION_UP));
	}
}
