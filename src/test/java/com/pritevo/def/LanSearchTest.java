package com.pritevo.def;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pritevo.neteye.R;
import com.sydefen.comm.UpdataStatus;
import com.ui.pack.AllViewSet;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;
import com.zxing.activity.CaptureActivity;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cameras known by UID: the LAN search, connections by UID and the QR-code scan. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
	/**
	 * Every stub started by the test, so tearDown can stop each one even when the test fails.
	 */
	private final List<CameraStub> cameras = new ArrayList<CameraStub>();
	private MainActivity main;

	@Before
	public void setUp() {
		Phone.reset();
		GlobalUtil.searchAddress = "127.0.0.1";
	}

	@After
	public void tearDown() {
		// main is still null when a test fails before building it.
		if (main != null)
			((AllViewSet) main.findViewById(R.id.view_set)).stopPlay();
		for (CameraStub camera : cameras)
			camera.stop();
	}

	private CameraStub camera(String uid, int channels) throws Exception {
		// Every stub takes the same credentials that save() and storeByUID enter.
		CameraStub camera = new CameraStub(0, "admin", "secret", channels);
		camera.uid = uid;
		camera.name = "Cam " + uid;
		camera.start();
		cameras.add(camera);
		return camera;
	}

	// MainActivity's add dialog, choosing item `which` (0 scan, 1 by hand, 2 search the LAN).
	private void add(int which) {
		// Built on first use and then reused, so the scan test's second add() works on the same
		// screen.
		if (main == null)
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bt_frameshow_ptz_layout_add_device).performClick();
		// Picks the item from the add dialog that has just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static String text(SydeFenAdd add, int id) {
		return ((EditText) add.findViewById(id)).getText().toString();
	}

	private static void save(SydeFenAdd add, String name) {
		((EditText) add.findViewById(R.id.record_name)).setText(name);
		((EditText) add.findViewById(R.id.set_username)).setText("admin");
		((EditText) add.findViewById(R.id.set_passworld)).setText("secret");
		add.findViewById(R.id.save_dele).performClick();
	}

	@Test
	public void searchListsBothCamerasAndAddsOneByUID() throws Exception {
		camera("LAN0001", 4);
		camera("LAN0002", 8);
		add(2);
		// The dialog's view becomes a ListView once the search has results; up to 5 s is allowed.
		Phone.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ListView, 5000);
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(shadowOf(list).findIndexOfItemContainingText("LAN0001") >= 0);
		shadowOf(list).clickFirstItemContainingText("LAN0002");
		// Clicking a result starts SydeFenAdd with that camera's UID filled in.
		SydeFenAdd add = Phone.next(main, SydeFenAdd.class);
		assertEquals("LAN0002", text(add, R.id.set_uid));
		save(add, "porch");
		Phone.waitFor(() -> EyeDeviceManager.getInstance().getDeviceInfo("porch") != null, 10000);
		EyeDeviceInfo porch = EyeDeviceManager.getInstance().getDeviceInfo("porch");
		assertEquals("LAN0002", porch.getUID());
		// Eight channels were never typed in, so the count came from the stub.
		assertEquals(8, porch.getChanTotal());
		// back on the main screen the list marks the camera just added, and only that one
		main.onWindowFocusChanged(true);
		String marked = main.getString(R.string.search_added);
		assertTrue(list.getAdapter().getItem(shadowOf(list).findIndexOfItemContainingText("LAN0002")).toString().endsWith(marked));
		assertTrue(!list.getAdapter().getItem(shadowOf(list).findIndexOfItemContainingText("LAN0001")).toString().endsWith(marked));
	}

	/**
	 * Stores a one-channel camera "porch" with only a UID and the stubs' credentials, and no
	 * address or port. The store is loaded first, so the new record joins what is already saved.
	 */
	private static EyeDeviceInfo storeByUID(String uid) {
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		devices.loadStoreAll();
		EyeDeviceInfo porch = devices.createDeviceInfo("porch");
		porch.setUID(uid);
		porch.setUser("admin");
		porch.setPassword("secret");
		porch.setChanTotal((byte) 1);
		devices.saveStore("porch");
		return porch;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void channelOfCameraKnownByUIDPlays() throws Exception {
		camera("LAN0005", 1);
		storeByUID("LAN0005");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onWindowFocusChanged(true);
		ViewGroup channels = main.findViewById(R.id.frameshow_ptz_layout_channels);
		channels.getChildAt(0).findViewById(R.id.frameshow_ptz_layout_channel_ck).performClick();
		// getFoceVideo returns the view that received the channel.
		EyeVideoView view = ((AllViewSet) main.findViewById(R.id.view_set)).getFoceVideo();
		Phone.waitFor(() -> view.getBitmap() != null, 20000);
		// The first frame's width proves the stream arrived by UID.
		assertEquals(CameraStub.WIDTH, view.getBitmap().getWidth());
	}

	@Test
	public void statusOfCameraKnownByUIDFollowsTheSearch() throws Exception {
		CameraStub camera = camera("LAN0003", 1);
		EyeDeviceInfo porch = storeByUID("LAN0003");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onWindowFocusChanged(true);
		// The first status check runs once the screen has focus and finds the camera online.
		Phone.waitFor(() -> porch.getStatus() == 1, 10000);
		// unanswered search: offline and the time-out toast; answered again (on another port): back
		camera.stop();
		// Asks for a fresh status check after the stub stops; the stored record has no port, so
		// the restarted stub is found again by its UID.
		UpdataStatus.ConnectionChange();
		Phone.waitFor(() -> porch.getStatus() == 0, 10000);
		assertEquals(main.getString(R.string.IDS_Time_Out), ShadowToast.getTextOfLatestToast());
		camera.start();
		UpdataStatus.ConnectionChange();
		Phone.waitFor(() -> porch.getStatus() == 1, 10000);
		assertEquals(main.getString(R.string.IDS_Connected_Server), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanFillsUIDAndBackClosesAddScreen() throws Exception {
		add(0);
		SydeFenAdd add = Phone.next(main, SydeFenAdd.class);
		CaptureActivity scanner = Phone.next(add, CaptureActivity.class);
		// The scanner keeps its android.hardware.Camera in a private field, which is read by
		// reflection so the shadow can deliver a preview frame.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		shadowOf((Camera) field.get(scanner)).invokePreviewCallback(nv21("SCAN0001", 640, 480));
		// A readable code finishes the scanner at once.
		assertTrue(scanner.isFinishing());
		// The scanner's result code and intent are handed to the add screen with receiveResult,
		// which fills the UID field.
		shadowOf(add).receiveResult(new Intent(add, CaptureActivity.class), shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent());
		assertEquals("SCAN0001", text(add, R.id.set_uid));
		assertTrue(!add.isFinishing());

		add(0);
		add = Phone.next(main, SydeFenAdd.class);
		scanner = Phone.next(add, CaptureActivity.class);
		// Backing out of the scanner without a code also closes the add screen.
		scanner.onBackPressed();
		shadowOf(add).receiveResult(new Intent(add, CaptureActivity.class), shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent());
		assertTrue(add.isFinishing());
	}

	// A preview frame (NV21: luminance, then neutral chroma) showing the QR code of text.
	private static byte[] nv21(String text, int width, int height) throws Exception {
		// Draws the code over the whole frame, so each module covers many pixels.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// NV21 holds a full-size luminance plane followed by half as many chroma bytes: 640 × 480
		// gives 307200 plus 153600, or 460800 in all.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
		return frame;
	}

	@Test
	public void unansweredUIDEndsInTheFailureToast() throws Exception {
		// A stub is running, so the search gets an answer, just not one for this UID.
		camera("LAN0004", 1);
		add(1);
		SydeFenAdd add = Phone.next(main, SydeFenAdd.class);
		((EditText) add.findViewById(R.id.set_uid)).setText("NOSUCH01");
		save(add, "porch");
		Phone.waitFor(() -> add.getString(R.string.zidongshibai).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	// the count found on "auto" goes on through the save button's checks
	@Test
	public void autoSaveOfKnownUIDShowsDeviceSame() throws Exception {
		camera("LAN0006", 1);
		// Stores "porch" with this UID first, so adding "gate" for the same camera is a duplicate.
		storeByUID("LAN0006");
		add(1);
		SydeFenAdd add = Phone.next(main, SydeFenAdd.class);
		((EditText) add.findViewById(R.id.set_uid)).setText("LAN0006");
		save(add, "gate");
		Phone.waitFor(() -> add.getString(R.string.devicesame).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(!add.isFinishing());
		// Closing and reloading the store shows that only the first record was saved.
		EyeDeviceManager.getInstance().close();
		EyeDeviceManager.getInstance().loadStoreAll();
		assertEquals(1, EyeDeviceManager.getInstance().size());
	}
}
