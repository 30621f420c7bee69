/*
 * Opens RecordPlay on a recording that the CameraStub serves and drives its bar through play,
 * pause, speed changes, seeking, keep-alives and a missing file. Each test stores the stub as
 * camera dvr and starts the activity with an intent naming that camera and a RecordFile. It then
 * waits through until, which runs the main looper and also moves its clock so the bar's delayed
 * refreshes fire. The tests assert on the playback commands and keep-alives the stub records.
 */
package com.pritevo.def;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gooclinet.adapter.RecordFile;
import com.pritevo.neteye.R;
import com.video.h264.EyeVideoView;


import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RecordPlay plays a camera's recording, controlled from its bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordPlayTest {
	private CameraStub camera;
	private ActivityController<RecordPlay> play;
	private EyeVideoView view;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		camera = new CameraStub(0, "admin", "123", 4);
		// The recording's length, 100, shows on the bar as 01:40, so it is counted in seconds.
		camera.recordings.put("ch2_0800.h264", 100);
		camera.start();
		Phone.storeCamera("dvr", camera.getPort(), "123", 4);
	}

	@After
	public void tearDown() {
		if (play != null)
			play.pause().stop().destroy();
		camera.stop();
	}

	/**
	 * The extras name the stored camera and the file; RecordFile's channel is set to 1.
	 */
	private RecordPlay open(String fileName) {
		RecordFile file = new RecordFile();
		file.channel = 1;
		file.fileName = fileName;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlay.class).putExtra("recordName", "dvr")
				.putExtra("fileName", fileName).putExtra("recordFile", file);
		play = Robolectric.buildActivity(RecordPlay.class, intent).setup();
		view = play.get().findViewById(R.id.luxiangPlay);
		return play.get();
	}

	// The bar refreshes on delayed messages, so the main looper's clock moves on too.
	private static void until(BooleanSupplier condition) {
		Phone.waitFor(() -> {
			// idleFor advances the looper clock by 100 ms each round, on top of waitFor's own
			// idle.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}, 20000);
	}

	private String text(int id) {
		return ((TextView) play.get().findViewById(id)).getText().toString();
	}

	private long position() {
		return view.getPlayingTimestamp();
	}

	private void playing() {
		open("ch2_0800.h264");
		// Ready means a decoded frame, a shown bar and a total time of 01:40 for the 100-second
		// file.
		until(() -> view.getBitmap() != null && play.get().findViewById(R.id.seekbar_progress).isShown()
				&& text(R.id.txt_total_time).equals("01:40"));
	}

	private void click(int id) {
		play.get().findViewById(id).performClick();
	}

	@Test
	public void aRecordingPlaysAndTheBarShowsItsLengthAndAMovingPosition() {
		playing();
		assertEquals(CameraStub.WIDTH, view.getBitmap().getWidth());
		until(() -> text(R.id.txt_now_time).equals("00:02"));
		// Two seconds of 100 is 2%; on a bar where 250 is a quarter, so 1000 is the whole, that is
		// progress 20.
		assertTrue(((SeekBar) play.get().findViewById(R.id.seekbar_progress)).getProgress() >= 20);
	}

	@Test
	public void theBarPausesResumesFastForwardsAndRewinds() throws Exception {
		playing();
		click(R.id.btn_pause_play);
		// The pause reaches the camera as a command; the sleeps after it let frames already on the
		// way drain so the position is read once settled.
		until(() -> camera.vodCommands.contains("2 0"));
		Thread.sleep(300);
		until(() -> true);
		long paused = position();
		Thread.sleep(600);
		until(() -> true);
		// 600 ms later the position has not moved.
		assertEquals(paused, position());

		click(R.id.btn_pause_play);
		until(() -> position() > paused);
		click(R.id.btn_video_fastforward);
		click(R.id.btn_video_fastforward);
		// Two fast-forward clicks reach speed 4.
		assertEquals("4", text(R.id.txt_video_speed));
		long from = position(), start = System.currentTimeMillis();
		// At speed 4, 3000 ms of recording takes about 750 ms, well under the 3000 ms of clock
		// time allowed.
		until(() -> position() >= from + 3000);
		assertTrue("faster than the clock", System.currentTimeMillis() - start < 3000);

		click(R.id.btn_video_rewind);
		click(R.id.btn_video_rewind);
		// Two rewinds from 4 show 1/2, after which the position goes backwards.
		assertEquals("1/2", text(R.id.txt_video_speed));
		long back = position();
		until(() -> position() < back);
		// One command per click, in click order: pause, resume, two fast-forwards, two rewinds.
		assertEquals(Arrays.asList("2 0", "3 0", "5 2", "5 4", "6 1", "6 2"), camera.vodCommands);
	}

	@Test
	public void draggingTheSeekBarToAQuarterSeeksThere() {
		playing();
		SeekBar bar = play.get().findViewById(R.id.seekbar_progress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// 250 of 1000 is a quarter of 100 s, so the camera receives a seek with 25 and playback
		// goes on from 25000 ms.
		bar.setProgress(250);
		drag.onStopTrackingTouch(bar);
		until(() -> camera.vodCommands.contains("7 25"));
		// playing there would take longer than until waits
		until(() -> position() >= 25000 && text(R.id.txt_now_time).equals("00:25"));
		assertTrue(position() < 30000);
		// let go where the thumb was: the bar goes on following the playback
		drag.onStartTrackingTouch(bar);
		drag.onStopTrackingTouch(bar);
		until(() -> text(R.id.txt_now_time).equals("00:29"));
	}

	@Test
	public void theKeepAliveGoesOutDuringPlaybackAndStopsWhenTheScreenPauses() throws Exception {
		playing();
		until(() -> camera.keepAlives > 0);
		play.pause();
		// Keep-alives were going out; after the pause the count stays fixed for 4 s.
		int sent = camera.keepAlives;
		Thread.sleep(4000);
		assertEquals(sent, camera.keepAlives);
	}

	@Test
	public void aRecordingTheCameraLacksShowsFileOpenFailedAndItsButtonCloses() {
		RecordPlay activity = open("missing.h264");
		// A missing file leaves the view stopped and shows the file_open_failed dialog; its button
		// finishes the activity.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.file_open_failed), shadowOf(dialog).getTitle().toString());
		assertFalse(view.isRunning());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(activity::isFinishing);
	}
}
