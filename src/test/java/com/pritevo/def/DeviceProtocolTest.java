/*
 * Robolectric tests of adding a camera by address and of the online marks on the main screen, run
 * against CameraStub instances and closed or silent sockets on 127.0.0.1. addByAddress opens
 * SydeFenAdd, enters the address with the channel count left on auto and presses save. The result
 * comes later, so tests wait for a success or failure toast and then reload the device store to
 * check what was saved. Each test begins with Phone.reset and stops its stubs in finally blocks,
 * and the last test takes the login packet apart byte by byte without any network.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pritevo.neteye.R;
import com.sydefen.protocol.OWSP_StreamDataType;
import com.sydefen.protocol.OWSP_StreamType;
import com.sydefen.protocol.TLV_T_Command;
import com.sydefen.protocol.TLV_V_LoginRequestEx;
import com.video.h264.EyeProtocolPacker;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stub.CameraStub;

/** The channel count found when adding a camera, and the cameras' online marks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

	/** Job 1: the count the camera reports is selected, toasted and saved. */
	@Test
	public void addFindsChannelCount() throws Exception {
		// Runs once for four channels and once for one, so both radio buttons are checked;
		// Phone.reset at the top of each pass also returns the application context used for the
		// strings.
		for (int count : new int[] { 4, 1 }) {
			Context app = Phone.reset();
			CameraStub camera = new CameraStub(0, "admin", "123456", count);
			camera.start();
			try {
				Activity add = addByAddress(camera.getPort());
				// The toast is the success string, a colon and the count, so the first pass waits
				// for the success text followed by ":4".
				String found = app.getText(R.string.zidongchenggong) + ":" + count;
				Phone.waitFor(() -> ShadowToast.showedToast(found), 20000);
				int box = count == 4 ? R.id.set_chanCount_4 : R.id.set_chanCount_1;
				assertTrue(((CompoundButton) add.findViewById(box)).isChecked());
				assertFalse(((CompoundButton) add.findViewById(R.id.set_chanCount_auto)).isChecked());
				// Reloads the store before reading, so the checks see the saved record; "CAM1" is
				// the name the add screen gives, since addByAddress never types one.
				EyeDeviceManager.getInstance().loadStoreAll();
				EyeDeviceInfo saved = EyeDeviceManager.getInstance().getDeviceInfo("CAM1");
				assertEquals(count, saved.getChanTotal());
				assertEquals(camera.getPort(), saved.getPort());
				assertTrue(add.isFinishing());
				// Clears the saved camera so the second pass starts with none.
				EyeDeviceManager.getInstance().removeAll(0);
			} finally {
				camera.stop();
			}
		}
	}

	/** Job 1: a wrong password and a closed port end in the failure toast, with nothing saved. */
	@Test
	public void addFailsWithoutCamera() throws Exception {
		Context app = Phone.reset();
		String failed = app.getString(R.string.zidongshibai);
		// The stub expects the password "other", which the add screen does not send when left with
		// its own credentials; the stubs that succeed are built with "123456".
		CameraStub camera = new CameraStub(0, "admin", "other", 4);
		camera.start();
		// Binding port 0 and closing the socket at once gives a port where nothing listens.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			for (int port : new int[] { camera.getPort(), closed.getLocalPort() }) {
				// Clears toasts so the first port's failure toast cannot satisfy the second wait.
				ShadowToast.reset();
				Activity add = addByAddress(port);
				Phone.waitFor(() -> ShadowToast.showedToast(failed), 20000);
				// The progress dialog must be gone, and the add screen must stay open for another
				// try.
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				assertFalse(add.isFinishing());
			}
		} finally {
			camera.stop();
		}
		// Neither failure may leave a stored camera.
		EyeDeviceManager.getInstance().loadStoreAll();
		assertEquals(0, EyeDeviceManager.getInstance().size());
	}

	/** Job 2: a camera older than 5.0 refuses the new login; the app logs in the old way. */
	@Test
	public void addFindsCountOfOldCamera() throws Exception {
		Context app = Phone.reset();
		CameraStub camera = new CameraStub(0, "admin", "123456", 8);
		// A major version of 4 marks this stub as older than 5.0, so it refuses the new login.
		camera.versionMajor = 4;
		camera.start();
		try {
			addByAddress(camera.getPort());
			String found = app.getText(R.string.zidongchenggong) + ":8";
			Phone.waitFor(() -> ShadowToast.showedToast(found), 20000);
			EyeDeviceManager.getInstance().loadStoreAll();
			assertEquals(8, EyeDeviceManager.getInstance().getDeviceInfo("CAM1").getChanTotal());
		} finally {
			camera.stop();
		}
	}

	/** Job 3: the strip marks a camera that answers online, a closed port offline, and blinks while checking. */
	@Test
	public void mainShowsCameraStatus() throws Exception {
		Phone.reset();
		CameraStub camera = new CameraStub(0, "admin", "123456", 4);
		camera.start();
		CameraStub old = new CameraStub(0, "admin", "123456", 1);
		old.versionMajor = 4;
		old.start();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// accepts the connection but never answers: the check lasts
		ServerSocket silent = new ServerSocket(0);
		try {
			// Stored in this order, the cameras take strip positions 0 online, 1 offline, 2
			// checking and 3 old.
			store("online", camera.getPort(), 4);
			store("offline", closed.getLocalPort(), 1);
			store("checking", silent.getLocalPort(), 1);
			store("old", old.getPort(), 1);
			Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(R.id.btn_local_login).performClick();
			Intent intent = shadowOf(login).getNextStartedActivity();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
			controller.windowFocusChanged(true);
			EyeDeviceManager devices = EyeDeviceManager.getInstance();
			// the silent camera's check ends only after UpdataStatus's 10 s wait
			Phone.waitFor(() -> devices.getDeviceInfo("checking").getStatus() == -1, 5000);
			// Position 2 is the silent camera, whose mark animates while it is being checked.
			assertTrue(strip(controller.get(), 2).getBackground() instanceof AnimationDrawable);
			// Status 1 is online and 0 is offline; the old camera must come online through the
			// old-style login.
			Phone.waitFor(() -> devices.getDeviceInfo("online").getStatus() == 1
					&& devices.getDeviceInfo("offline").getStatus() == 0
					&& devices.getDeviceInfo("old").getStatus() == 1, 20000);
			// Each mark's background is identified by the resource it was created from.
			assertEquals(R.drawable.frameshow_ptz_layout_device_bg_dvronline, background(controller.get(), 0));
			assertEquals(R.drawable.frameshow_ptz_layout_device_bg_nvroffline, background(controller.get(), 1));
		} finally {
			camera.stop();
			old.stop();
			// Closed in finally, so the silent socket's port does not outlive the test.
			silent.close();
		}
	}

	/** The login packet: big-endian header, little-endian TLV headers, the C struct's size. */
	@Test
	public void loginPacketLayout() throws Exception {
		// Builds a packet with an empty first argument, the stub's credentials, channel mask byte
		// 4, the main video stream and 7 as the second header word.
		byte[] packet = EyeProtocolPacker.createUserPassPacket("", "admin", "123456", new byte[] { 4 },
				OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_VIDEO_DATA, 7);
		ByteBuffer in = ByteBuffer.wrap(packet);
		// ByteBuffer starts big-endian: the first word counts the bytes after itself, and the
		// second carries the 7 passed in.
		assertEquals(packet.length - 4, in.getInt());
		assertEquals(7, in.getInt());
		// From here the TLV headers are little-endian shorts: a type, then a body length.
		in.order(ByteOrder.LITTLE_ENDIAN);
		int[] types = { TLV_T_Command.TLV_T_VERSION_INFO_REQUEST, TLV_T_Command.TLV_T_LOGIN_REQUEST_EX,
				TLV_T_Command.TLV_T_STREAM_REQUEST };
		// The version request has no body, the login body is the C struct's size and the stream
		// request takes 4 bytes; each loop step skips a body by its length.
		int[] lengths = { 0, TLV_V_LoginRequestEx.GetStructSize(), 4 };
		int login = 0;
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], in.getShort());
			assertEquals(lengths[i], in.getShort());
			// Records where the login body starts, so its fields can be found at fixed offsets
			// inside it.
			if (i == 1)
				login = in.position();
			in.position(in.position() + lengths[i]);
		}
		// Nothing may follow the third TLV, so the header's length and the three TLVs account for
		// every byte.
		assertFalse(in.hasRemaining());
		// Inside the login body the user name starts at offset 1, the password at offset 33, and
		// the channel mask is a little-endian int at offset 60.
		assertEquals("admin", new String(packet, login + 1, 5));
		assertEquals("123456", new String(packet, login + 33, 6));
		assertEquals(4, in.getInt(login + 60)); // the channel mask
	}

	// SydeFenAdd as MainActivity's "add by address" starts it; save with the channel count on auto
	private static Activity addByAddress(int port) {
		// Loads the store first, so the lookup at the end sees the saved devices.
		EyeDeviceManager.getInstance().loadStoreAll();
		Intent intent = new Intent().putExtra("comefrom", 0).putExtra("gengxin", false).putExtra("addMode", 2);
		Activity add = Robolectric.buildActivity(SydeFenAdd.class, intent).setup().get();
		// norm_type is clicked before the address fields are filled.
		add.findViewById(R.id.norm_type).performClick();
		((EditText) add.findViewById(R.id.set_server)).setText("127.0.0.1");
		((EditText) add.findViewById(R.id.set_port)).setText("" + port);
		// The count must start on auto, because the tests depend on the app choosing it.
		assertTrue(((CompoundButton) add.findViewById(R.id.set_chanCount_auto)).isChecked());
		add.findViewById(R.id.save_dele).performClick();
		// Save shows a progress dialog and stores nothing yet; callers then wait for the toast
		// that ends the attempt.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertNull(EyeDeviceManager.getInstance().getDeviceInfo("CAM1"));
		return add;
	}

	private static void store(String name, int port, int channels) {
		Phone.storeCamera(name, port, "123456", channels);
	}

	/**
	 * Returns the checkbox of the device at position index in the main screen's device strip.
	 */
	private static View strip(Activity main, int index) {
		View devices = main.findViewById(R.id.frameshow_ptz_layout_devices);
		return ((ViewGroup) devices).getChildAt(index).findViewById(R.id.frameshow_ptz_layout_device_ck);
	}

	private static int background(Activity main, int index) {
		return shadowOf(strip(main, index).getBackground()).getCreatedFromResId();
	}
}
