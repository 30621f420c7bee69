/*
 * Shared steps for the tests. reset puts the static state that survives between Robolectric tests
 * back to a known start. storeCamera and next stand in for what the add and login screens would
 * do. waitFor polls the main looper while background threads do their work.
 */
package com.pritevo.def;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.gooclinet.adapter.SoftSettingDB;
import com.sydefen.comm.UpdataStatus;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EditorKey;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone the tests run the app on: a fresh start, and the steps a user's taps lead to. */
public final class Phone {

	/** Robolectric keeps static fields between tests, so the app's shared state starts afresh here. */
	public static Context reset() {
		Context app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID gives the app the same device id in every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		UpdataStatus.close(true);
		// The device manager is closed and given the application context again, so it holds only
		// what this test stores.
		EyeDeviceManager.getInstance().close();
		EyeDeviceManager.getInstance().setContext(app);
		// Four views and these system flags are the starting values other tests check their
		// changes against.
		SoftSettingDB.saveViewNums(4);
		SoftSettingDB.saveParam_System(new boolean[] { false, true, false, false, true });
		// Clears the login flag and account ids an earlier test may have left.
		GlobalUtil.hasLogin = false;
		EditorKey.USERACCOUNT = "";
		EditorKey.USERID = "";
		return app;
	}

	/** Stores a camera at 127.0.0.1:port with user admin, as the add screen saves one. */
	public static EyeDeviceInfo storeCamera(String name, int port, String password, int channels) {
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		EyeDeviceInfo info = devices.createDeviceInfo(name);
		info.setHost("127.0.0.1");
		info.setPort(port);
		info.setUser("admin");
		info.setPassword(password);
		// The count is kept as a byte, so values above 127 wrap to negative.
		info.setChanTotal((byte) channels);
		devices.saveStore(name);
		return info;
	}

	/** Builds and shows the activity that `from` started last; fails when it started none. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		if (!type.getName().equals(intent.getComponent().getClassName()))
			fail("started " + intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main thread's tasks until the condition holds, for at most ms milliseconds. */
	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Idle comes first so results posted by background threads are delivered before the
			// condition is read; a condition already true returns at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked after the condition, so a condition met just as time runs
			// out still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				// The pause gives background threads time to run between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
