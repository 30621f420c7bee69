/*
 * Drives MainActivity against a local CameraStub to check live playback in the grid of
 * EyeVideoViews. Each test resets shared state, stores the stub as a camera and logs in locally.
 * It then clicks channel rows in the strip and runs the main looper until the matching cell has
 * decoded a frame. Cells are found by their own index, and tearDown stops the grid before the
 * stub. The last test checks EyeFrameQueue on its own and sets the queue's static mode back to
 * real-time when done.
 */
package com.pritevo.def;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gooclinet.adapter.EyeFrameQueue;
import com.pritevo.neteye.R;
import com.ui.pack.AllViewSet;
import com.video.h264.EyeVideoView;

import common.device.EyeDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Channels of a camera play in MainActivity's grid of EyeVideoViews. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveVideoTest {
	/**
	 * Built with port 0 and read back through getPort, so the stored camera points wherever the
	 * stub actually listens; the reconnect test rebuilds it on that same port.
	 */
	private CameraStub camera;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		Phone.reset();
		camera = new CameraStub(0, "admin", "123", 4);
		camera.start();
	}

	@After
	public void tearDown() {
		// The grid's streams are stopped while the stub is still up, before the next test's
		// Phone.reset.
		if (main != null)
			((AllViewSet) main.get().findViewById(R.id.view_set)).stopPlay();
		camera.stop();
	}

	private void addCamera(String name, int channels) {
		Phone.storeCamera(name, camera.getPort(), "123", channels);
	}

	private MainActivity localLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_local_login).performClick();
		// The intent the login screen fired is handed on, so MainActivity starts as it would after
		// the tap; focus is given because the grid lays out on it.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		main.windowFocusChanged(true);
		return main.get();
	}

	private static CheckBox row(MainActivity main, int strip, int rowId, int i) {
		return (CheckBox) ((ViewGroup) main.findViewById(strip)).getChildAt(i).findViewById(rowId);
	}

	private static CheckBox channel(MainActivity main, int i) {
		return row(main, R.id.frameshow_ptz_layout_channels, R.id.frameshow_ptz_layout_channel_ck, i);
	}

	private static CheckBox device(MainActivity main, int i) {
		return row(main, R.id.frameshow_ptz_layout_devices, R.id.frameshow_ptz_layout_device_ck, i);
	}

	/**
	 * A view keeps its index while the grid reorders its children (a touched view moves to the
	 * end), so the scan goes by getIndex; the index must exist among the children.
	 */
	private static EyeVideoView cell(MainActivity main, int index) {
		ViewGroup grid = main.findViewById(R.id.view_set);
		for (int i = 0;; i++)
			if (((EyeVideoView) grid.getChildAt(i)).getIndex() == index)
				return (EyeVideoView) grid.getChildAt(i);
	}

	private static EyeVideoView playing(MainActivity main, int cell) {
		EyeVideoView view = cell(main, cell);
		// A non-null bitmap means at least one frame has been decoded into the view.
		Phone.waitFor(() -> view.getBitmap() != null, 20000);
		return view;
	}

	@Test
	public void tappingChannelsPlaysThemInTheGridAndTappingAgainStops() {
		addCamera("dvr", 4);
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		EyeVideoView first = playing(activity, 0);
		assertTrue(first.isRunning());
		assertEquals(CameraStub.WIDTH, first.getBitmap().getWidth());
		assertEquals(CameraStub.HEIGHT, first.getBitmap().getHeight());
		assertTrue(channel(activity, 0).isChecked());

		// A second channel goes to the cell with index 1, and both rows stay checked, so one
		// camera plays several channels at once.
		channel(activity, 1).performClick();
		EyeVideoView second = playing(activity, 1);
		assertEquals(1, second.getIndet().getChanIndex());
		assertTrue(channel(activity, 0).isChecked() && channel(activity, 1).isChecked());

		// Clicking a playing channel's row again stops only that cell; cell 1 and its row are
		// untouched.
		channel(activity, 0).performClick();
		Phone.waitFor(() -> !first.isRunning(), 1000);
		assertFalse(channel(activity, 0).isChecked());
		assertTrue(second.isRunning() && channel(activity, 1).isChecked());
	}

	@Test
	public void pickingAViewSelectsItsCameraAndChannel() {
		addCamera("dvr", 4);
		addCamera("ipc", 4);
		// Both stored cameras point at the same stub; the clicks leave dvr channel 0 in cell 0 and
		// ipc channel 2 in cell 1, and end with dvr selected in the strip.
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		device(activity, 1).performClick();
		channel(activity, 2).performClick();
		device(activity, 0).performClick();
		assertTrue(channel(activity, 0).isChecked());

		EyeVideoView ipc = cell(activity, 1);
		// A down and an up at (5, 5) inside the cell make a tap that selects it.
		ipc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ipc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// The tap moves the strip's selection to the camera and channel the tapped cell plays.
		assertTrue(device(activity, 1).isChecked() && !device(activity, 0).isChecked());
		assertTrue(channel(activity, 2).isChecked() && !channel(activity, 0).isChecked());
	}

	@Test
	public void aCameraThatBreaksOffIsTriedAgainThenStopped() throws Exception {
		addCamera("dvr", 4);
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		EyeVideoView view = playing(activity, 0);
		int port = camera.getPort();
		// Breaks the stream; the sleep and idle let the player notice the lost connection before
		// the last bitmap is noted.
		camera.stop();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap last = view.getBitmap();
		// A new stub on the old port lets a retry reconnect; a different bitmap object shows
		// frames arrive again.
		camera = new CameraStub(port, "admin", "123", 4);
		camera.start();
		Phone.waitFor(() -> view.getBitmap() != last, 20000);

		// With the stub gone for good, the retries give out: the view stops and its channel row is
		// unchecked.
		camera.stop();
		Phone.waitFor(() -> !view.isRunning(), 20000);
		Phone.waitFor(() -> !channel(activity, 0).isChecked(), 1000);
	}

	@Test
	public void oneViewInTheSoftwareSettingsStopsTheOtherStream() {
		addCamera("dvr", 4);
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		channel(activity, 1).performClick();
		// Tab 8 starts SoftSetting; main is paused as it would be when covered.
		activity.findViewById(R.id.cb_maintab_fliptab_tab8).performClick();
		main.pause();
		ActivityController<SoftSetting> settings = Robolectric.buildActivity(SoftSetting.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		((Spinner) settings.get().findViewById(R.id.spinner1)).setSelection(0);
		// Idle delivers the spinner's selection before settings closes; resuming main with focus
		// makes it act on the one-view setting.
		shadowOf(Looper.getMainLooper()).idle();
		settings.pause().stop().destroy();
		main.resume().windowFocusChanged(true);

		// With one view left, cell 1's stream is stopped and its row unchecked, while cell 0 keeps
		// playing.
		Phone.waitFor(() -> !channel(activity, 1).isChecked(), 1000);
		assertFalse(cell(activity, 1).isRunning());
		assertTrue(cell(activity, 0).isRunning() && channel(activity, 0).isChecked());
	}

	@Test
	public void pausingStopsTheDrawingAndTheBackKeyExitStopsEveryStream() throws Exception {
		addCamera("dvr", 4);
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		channel(activity, 1).performClick();
		EyeVideoView view = playing(activity, 0);

		// While paused the view draws no new frames: after 500 ms the same bitmap object is still
		// there, and resuming brings a new one.
		main.pause();
		Bitmap shown = view.getBitmap();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, view.getBitmap());
		main.resume();
		Phone.waitFor(() -> view.getBitmap() != shown, 5000);

		// Back opens an exit dialog; its positive button finishes the activity, and every cell's
		// stream stops with it.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(activity::isFinishing, 1000);
		assertFalse(cell(activity, 0).isRunning() || cell(activity, 1).isRunning());
	}

	@Test
	public void anOldCameraIsLoggedInTheOldWayAndItsChannelCountIsStored() {
		// The stub reports major version 4, which the test name calls an old camera; the stored
		// count of 1 differs from the stub's 4 channels.
		camera.versionMajor = 4;
		addCamera("dvr", 1);
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		playing(activity, 0);
		ViewGroup channels = activity.findViewById(R.id.frameshow_ptz_layout_channels);
		// The strip grows to four channel rows once the camera's real count is known.
		Phone.waitFor(() -> channels.getChildCount() == 4 && channels.getChildAt(3).getVisibility() == View.VISIBLE, 5000);
		// Reloading re-reads the store, so the assert checks that 4 was saved, not just held in
		// memory.
		EyeDeviceManager.getInstance().loadStoreAll();
		assertEquals(4, EyeDeviceManager.getInstance().getDeviceInfo("dvr").getChanTotal());
	}

	@Test
	public void theFrameKeepsItsProportionsOrFillsTheView() {
		addCamera("dvr", 4);
		MainActivity activity = localLogin();
		channel(activity, 0).performClick();
		EyeVideoView view = playing(activity, 0);
		// 400x120 is wider than the 160x120 frame's shape, so kept proportions leave bands at both
		// sides, while filling stretches it across all 400 columns, covering x 350.
		view.layout(0, 0, 400, 120);
		Bitmap kept = render(view, true), filled = render(view, false), background = render(view, null);
		// a 160x120 picture kept in proportion covers x 120..280 only
		assertEquals(background.getPixel(350, 60), kept.getPixel(350, 60));
		assertTrue(background.getPixel(200, 60) != kept.getPixel(200, 60));
		assertTrue(background.getPixel(350, 60) != filled.getPixel(350, 60));
	}

	private static Bitmap render(EyeVideoView view, Boolean keep) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// null draws only the background drawable, the reference for uncovered pixels; true or
		// false set the style and draw the whole view.
		if (keep == null) {
			view.getBackground().draw(new Canvas(bitmap));
		} else {
			view.setVideoStyle(keep);
			view.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	@Test
	public void realTimeKeepsTheNewestFrameAndQualityEveryFrame() {
		// b is a separate copy of a, so assertSame can tell the two apart.
		Bitmap a = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), b = a.copy(a.getConfig(), false);
		EyeFrameQueue queue = new EyeFrameQueue();
		// The mode is static and shared by every queue; real-time holds only the newest frame, so
		// b replaces a and the next take finds nothing.
		EyeFrameQueue.setRealTime();
		queue.put(a);
		queue.put(b);
		assertSame(b, queue.take());
		assertNull(queue.take());
		// Quality mode queues every frame and hands them out in put order.
		EyeFrameQueue.setQuality();
		queue.put(a);
		queue.put(b);
		assertSame(a, queue.take());
		assertSame(b, queue.take());
		// Restores real-time, since the static mode lives on into later tests.
		EyeFrameQueue.setRealTime();
	}
}
