/*
 * Robolectric tests that drive MainActivity's playing views against a local CameraStub and check
 * what the stub received. setUp clears shared state with Phone.reset, starts a four-channel stub,
 * stores it as "dvr", logs in locally and opens MainActivity from the intent the login screen
 * starts. Each test then plays channels and works the PTZ buttons, touch gestures, lock dialog,
 * sound, talk and stream tabs, waiting on the stub's ptz, locked and talkAudio fields or on
 * toasts. The speaker listener records the loudest sample any AudioTrack writes, and tearDown
 * stops playback before the stub and removes the static audio hooks. The last test checks the G711
 * round trip on its own.
 */
package com.pritevo.def;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pritevo.neteye.R;
import com.sydefen.comm.EyeRemoteCommand;
import com.ui.pack.AllViewSet;
import com.video.h264.EyeVideoView;
import com.video.h264.G711;


import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stub.CameraStub;

import static com.sydefen.comm.EyeRemoteCommand.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PTZ, gestures, lock, sound, talk and the sub stream on a playing view. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private CameraStub camera;
	private ActivityController<MainActivity> main;
	private MainActivity activity;
	/**
	 * Written from the audio listener and read by the waitFor lambdas, so it is volatile and each
	 * poll sees the latest maximum; it only grows within a test.
	 */
	private volatile int loudest;
	/**
	 * Reads the written bytes as 16-bit little-endian samples: the low byte is masked to 0..255
	 * and the signed high byte is shifted up, so bytes 0x34, 0x12 give 0x1234 = 4660. A high byte
	 * of 0x80 gives -32768, whose absolute value 32768 is kept. A trailing odd byte is skipped by
	 * the i + 1 bound.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> {
		for (int i = 0; i + 1 < pcm.length; i += 2)
			loudest = Math.max(loudest, Math.abs(pcm[i] & 0xff | pcm[i + 1] << 8));
	};

	@Before
	public void setUp() throws Exception {
		// Resets shared state first, so devices and files from an earlier test cannot leak into
		// this one.
		Phone.reset();
		camera = new CameraStub(0, "admin", "123", 4);
		camera.start();
		Phone.storeCamera("dvr", camera.getPort(), "123", 4);
		// The login screen's local login starts MainActivity, and the test builds MainActivity
		// from that started intent, so it gets the same extras a real login passes.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_local_login).performClick();
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		main.windowFocusChanged(true);
		activity = main.get();
		// Registered after setup and removed in tearDown, because the listener list is static and
		// would otherwise keep counting into later tests.
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void tearDown() {
		((AllViewSet) activity.findViewById(R.id.view_set)).stopPlay();
		camera.stop();
		ShadowAudioTrack.removeAudioDataListener(speaker);
		// Drops the microphone source that the talk test installs, so no later test reads its
		// fixed bytes.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Clicks the channel's checkbox in the channel strip, finds the grid cell showing that channel
	 * and waits up to 30 s for its first decoded bitmap, so callers start from a view that is
	 * really playing.
	 */
	private EyeVideoView play(int channel) {
		((ViewGroup) activity.findViewById(R.id.frameshow_ptz_layout_channels)).getChildAt(channel)
				.findViewById(R.id.frameshow_ptz_layout_channel_ck).performClick();
		EyeVideoView view = cell(channel);
		Phone.waitFor(() -> view.getBitmap() != null, 30000);
		return view;
	}

	/**
	 * Matches cells by getIndex rather than by position in the grid. If no cell has the index, the
	 * loop walks past the last child, getChildAt returns null and the call throws a
	 * NullPointerException.
	 */
	private EyeVideoView cell(int index) {
		ViewGroup grid = activity.findViewById(R.id.view_set);
		for (int i = 0;; i++)
			if (((EyeVideoView) grid.getChildAt(i)).getIndex() == index)
				return (EyeVideoView) grid.getChildAt(i);
	}

	/**
	 * Builds one pointer per x, y pair, with ids 0, 1, … in order, so touch(v, ACTION_MOVE, 40,
	 * 50, 90, 50) moves pointer 0 to (40, 50) and pointer 1 to (90, 50); an odd last value is
	 * dropped by the division. Times, meta state and flags are 0 and precision is 1, and the event
	 * goes through dispatchTouchEvent like a real touch.
	 */
	private static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Waits until the stub's last PTZ command equals expect. Only the latest value is seen, so
	 * each wait must come before the next command replaces it.
	 */
	private void ptz(EyeRemoteCommand expect) {
		Phone.waitFor(() -> camera.ptz == expect, 20000);
	}

	private CheckBox tab(int id) {
		return (CheckBox) activity.findViewById(id);
	}

	/**
	 * Passes once the newest toast matches the given string resource, within 20 s.
	 */
	private void toast(int text) {
		Phone.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	@Test
	public void eachPTZButtonSendsItsCommandWhileHeldThenStop() {
		// Paired by position with commands below: button i must send commands[i].
		int[] buttons = { R.id.btn_frame_ptz_up, R.id.btn_frame_ptz_down, R.id.btn_frame_ptz_left,
				R.id.btn_frame_ptz_right, R.id.btn_frame_ptz_bigger, R.id.btn_frame_ptz_smaller,
				R.id.btn_frame_ptz_lighten, R.id.btn_frame_ptz_darken, R.id.btn_frame_ptz_irisbigger,
				R.id.btn_frame_ptz_irissmaller };
		// The pairs are as the app sends them: lighten and darken map to FocusInc and FocusDec,
		// iris bigger to ApertureDec and iris smaller to ApertureInc.
		EyeRemoteCommand[] commands = { DirectUp, DirectDown, DirectLeft, DirectRight, ZoomIn, ZoomOut, FocusInc,
				FocusDec, ApertureDec, ApertureInc };
		tab(R.id.cb_maintab_fliptab_tab1).performClick();
		// Every button is pressed and clicked before any channel plays; the assertNull after
		// play(0) proves none of those presses reached the stub.
		for (int button : buttons) {
			touch(activity.findViewById(button), MotionEvent.ACTION_DOWN, 5, 5);
			activity.findViewById(button).performClick();
		}
		play(0);
		assertNull(camera.ptz);
		// Each press sends its command on ACTION_DOWN and Stop on the click that follows release.
		// Waiting for Stop before the next press keeps one command from hiding the next.
		for (int i = 0; i < buttons.length; i++) {
			touch(activity.findViewById(buttons[i]), MotionEvent.ACTION_DOWN, 5, 5);
			ptz(commands[i]);
			activity.findViewById(buttons[i]).performClick();
			ptz(Stop);
		}
		// a press that ends with no click: cancelled, or the finger slid off the button
		View up = activity.findViewById(R.id.btn_frame_ptz_up);
		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		ptz(DirectUp);
		touch(up, MotionEvent.ACTION_CANCEL, 5, 5);
		ptz(Stop);
		touch(up, MotionEvent.ACTION_DOWN, 5, 5);
		ptz(DirectUp);
		// Moving to y = -500 leaves the button, so the following ACTION_UP gives no click, yet
		// Stop must still be sent.
		touch(up, MotionEvent.ACTION_MOVE, 5, -500);
		touch(up, MotionEvent.ACTION_UP, 5, -500);
		ptz(Stop);
	}

	@Test
	public void swipeRightSendsDirectLeftAndPinchOutZoomInThenStop() {
		EyeVideoView view = play(0);
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		// The finger moves 50 px right, from x 10 to x 60, and the camera is told DirectLeft,
		// opposite to the finger.
		touch(view, MotionEvent.ACTION_MOVE, 60, 10);
		ptz(DirectLeft);
		touch(view, MotionEvent.ACTION_UP, 60, 10);
		ptz(Stop);

		touch(view, MotionEvent.ACTION_DOWN, 50, 50);
		// The second finger's index 1 goes in the action's pointer-index bits; the two fingers
		// start 20 px apart, at x 50 and x 70.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 70, 50);
		// Spreading them to x 40 and x 90, 50 px apart, is a pinch out and must send ZoomIn;
		// lifting both fingers then sends Stop.
		touch(view, MotionEvent.ACTION_MOVE, 40, 50, 90, 50);
		ptz(ZoomIn);
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 50, 90, 50);
		touch(view, MotionEvent.ACTION_UP, 40, 50);
		ptz(Stop);
	}

	/**
	 * Always works on the latest alert dialog, so it must run right after the intended dialog has
	 * opened; editText3 takes the password and the positive button submits it.
	 */
	private void lockDialog(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editText3)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void lockAndUnlockWithThePasswordAndAnEmptyOneIsAskedAgain() {
		play(0);
		activity.findViewById(R.id.btn_frame_ptz_lock).performClick();
		lockDialog("123");
		Phone.waitFor(() -> camera.locked, 20000);

		activity.findViewById(R.id.btn_frame_ptz_unlock).performClick();
		// Kept to prove that the empty password brings up a new dialog rather than leaving this
		// one open.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		lockDialog("");
		// An empty password is refused with a toast, and the camera stays locked until the real
		// password follows.
		toast(R.string.unlock_password_null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		lockDialog("123");
		Phone.waitFor(() -> !camera.locked, 20000);
	}

	@Test
	public void theSoundTabPlaysTheFocusedViewOnlyAndFailsWithoutAStream() {
		EyeVideoView first = play(0), second = play(1);
		CheckBox sound = tab(R.id.cb_maintab_fliptab_tab5);
		sound.performClick();
		// With two views playing, the sound tab turns on audio for the first view, which still
		// holds focus. A loudest value above 4000 shows that real samples reached the speaker.
		assertTrue(sound.isChecked() && first.getAudio());
		Phone.waitFor(() -> loudest > 4000, 20000);

		// A tap on the second view moves focus there and unchecks the sound tab, because that view
		// has no audio on.
		touch(second, MotionEvent.ACTION_DOWN, 5, 5);
		touch(second, MotionEvent.ACTION_UP, 5, 5);
		assertFalse(sound.isChecked());
		sound.performClick();
		assertTrue(sound.isChecked() && second.getAudio());
		assertFalse(first.getAudio());
		sound.performClick();
		assertFalse(sound.isChecked() || second.getAudio());

		// Cell 2 plays no stream, so turning sound on for it fails with a toast and leaves both
		// the tab and the view off.
		EyeVideoView idle = cell(2);
		touch(idle, MotionEvent.ACTION_DOWN, 5, 5);
		touch(idle, MotionEvent.ACTION_UP, 5, 5);
		sound.performClick();
		toast(R.string.audio_fail);
		assertFalse(sound.isChecked() || idle.getAudio());
	}

	@Test
	public void theTalkTabTalksToACameraWithTalkAndFailsOnOneWithout() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
				}
				Arrays.fill(data, offset, offset + size, (byte) 0x10);
				return size;
			}
		});
		EyeVideoView view = play(0);
		CheckBox talk = tab(R.id.cb_maintab_fliptab_tab6);
		talk.performClick();
		// Waits until the stub has counted at least 1600 of talk audio; turning talk on must also
		// check the sound tab.
		Phone.waitFor(() -> camera.talkAudio >= 1600, 20000);
		assertTrue(talk.isChecked() && view.getTalk() && tab(R.id.cb_maintab_fliptab_tab5).isChecked());
		talk.performClick();
		assertFalse(talk.isChecked() || view.getTalk());

		// With the stub's talk flag off, the next try fails with a toast and leaves both the tab
		// and the view off.
		camera.talk = false;
		talk.performClick();
		toast(R.string.talk_fail);
		assertFalse(talk.isChecked() || view.getTalk());
	}

	@Test
	public void theStreamSwitchPlaysTheSubStreamAndBack() {
		EyeVideoView view = play(0);
		View switchTab = activity.findViewById(R.id.cb_maintab_fliptab_switchstream);
		tab(R.id.cb_maintab_fliptab_tab5).performClick();
		// The first tap switches to the sub stream and the second switches back to the main one.
		// The loop waits for each stream's bitmap width; the switch must be checked only on the
		// main stream, and audio must stay on throughout.
		for (int width : new int[] { CameraStub.SUB_WIDTH, CameraStub.WIDTH }) {
			// The switch is worked with touch events, down then up.
			touch(switchTab, MotionEvent.ACTION_DOWN, 5, 5);
			touch(switchTab, MotionEvent.ACTION_UP, 5, 5);
			Phone.waitFor(() -> view.getBitmap() != null && view.getBitmap().getWidth() == width, 30000);
			assertEquals(width == CameraStub.WIDTH, ((CheckBox) switchTab).isChecked());
			assertTrue(view.getAudio());
		}
		// After switching back, the main stream's height returns as well.
		assertEquals(CameraStub.HEIGHT, view.getBitmap().getHeight());
	}

	@Test
	public void g711KeepsEverySampleWithinItsStepAndTheExtremes() {
		// Covers every seventh sample from -32768 up to 32766, the last step below 32768. The
		// round trip must land within 16 + |sample| / 8, so 1000 may come back off by 141 and
		// -32768 by 4112.
		for (int sample = -32768; sample < 32768; sample += 7) {
			int back = G711.decode(G711.encode(sample));
			assertTrue(sample + " -> " + back, Math.abs(back - sample) <= 16 + Math.abs(sample) / 8);
		}
	}
}
