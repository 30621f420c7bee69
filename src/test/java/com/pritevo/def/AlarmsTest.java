/*
 * Logs in against WebStub with a CameraStub reachable on this machine. It then drives the camera
 * screen's alarm switches, a PushService that turns a WebStub alarm into a notification, and
 * MainActivity's handling of alarm intents. The account camera and the stub share UID and
 * password, so the app's record and the camera agree. Helpers read results back: storedAlarm from
 * the reloaded store, playing from the video grid's running views. tearDown stops the service,
 * playback, camera and server in that order.
 */
package com.pritevo.def;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pritevo.neteye.R;
import com.ui.pack.AllViewSet;
import com.video.h264.EyeVideoView;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.CameraStub;
import stub.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A camera's alarm push turned on and off, alarms as notifications, the alarmed channel shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmsTest {
	static final String MAIL = "ann@example.com";
	static final String PASSWORD = "secret1";
	static final String UID = "ALM0001";
	private Application app;
	private CameraStub camera;
	private WebStub.Account account;
	private MainActivity main;
	private ServiceController<PushService> push;

	@Before
	public void setUp() throws Exception {
		app = (Application) Phone.reset();
		// Aims the app's LAN search at this machine, where CameraStub runs.
		GlobalUtil.searchAddress = "127.0.0.1";
		WebStub.start();
		account = WebStub.account(MAIL, PASSWORD);
		account.addCamera(UID, "1", "Gate", "admin", "secret", "4");
		camera = new CameraStub(0, "admin", "secret", 4);
		// Same UID as the account's Gate record.
		camera.uid = UID;
		camera.start();
	}

	@After
	public void tearDown() {
		if (push != null)
			push.destroy();
		// Stops the grid's video before the camera it reads from is stopped.
		if (main != null)
			((AllViewSet) main.findViewById(R.id.view_set)).stopPlay();
		camera.stop();
		WebStub.stop();
	}

	// From the start to MainActivity; gives the service the login started.
	private Intent logIn() {
		LoginActivity login = Phone.next(Robolectric.buildActivity(LoadingActivity.class).setup().get(), LoginActivity.class);
		((EditText) login.findViewById(R.id.editText1)).setText(MAIL);
		((EditText) login.findViewById(R.id.editText2)).setText(PASSWORD);
		// Cleared first so that getNextStartedService below returns the service the login starts.
		shadowOf(app).clearStartedServices();
		login.findViewById(R.id.btn_login).performClick();
		Phone.waitFor(login::isFinishing, 20000);
		main = Phone.next(login, MainActivity.class);
		return shadowOf(app).getNextStartedService();
	}

	// The camera's screen as the camera list opens it; tapping an alarm switch.
	private SydeFenAdd tap(int id) {
		SydeFenAdd add = Robolectric.buildActivity(SydeFenAdd.class, new Intent(app, SydeFenAdd.class)
				.putExtra("current", "Gate").putExtra("gengxin", true).putExtra("comefrom", 3)).setup().get();
		add.findViewById(id).performClick();
		return add;
	}

	private static boolean checked(SydeFenAdd add, int id) {
		return ((RadioButton) add.findViewById(id)).isChecked();
	}

	private static int storedAlarm() {
		EyeDeviceManager devices = EyeDeviceManager.getInstance();
		devices.close();
		// Reloads from storage, so the value read is the saved one, not only the one in memory.
		devices.loadStoreAll();
		return devices.getDeviceInfo("Gate").getAlarmOpen();
	}

	// The running views of a channel.
	private static int playing(MainActivity main, int chan) {
		ViewGroup grid = main.findViewById(R.id.view_set);
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			EyeVideoView view = (EyeVideoView) grid.getChildAt(i);
			// Counts views that are running this channel and already hold a frame.
			n += view.isRunning() && view.getIndet().getChanIndex() == chan && view.getBitmap() != null ? 1 : 0;
		}
		return n;
	}

	@Test
	public void theAlarmSwitchTurnsThePushOnAndOffAndARefusalPutsItBack() {
		logIn();
		// alarmOpen asks the server to enable the push; success saves 1 and closes the screen.
		SydeFenAdd add = tap(R.id.alarmOpen);
		// the camera saved on the account, the screen closes
		Phone.waitFor(add::isFinishing, 20000);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.enalasucc)));
		assertEquals(1, storedAlarm());

		add = tap(R.id.alarmClose);
		Phone.waitFor(add::isFinishing, 20000);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.offalasucc)));
		assertEquals(0, storedAlarm());

		// another phone removed the camera from the account: the push server refuses it
		account.cameras.clear();
		SydeFenAdd refused = tap(R.id.alarmOpen);
		Phone.waitFor(() -> ShadowToast.showedToast(app.getString(R.string.enalafail)), 20000);
		// The refused switch is set back to close, the screen stays open, and the stored value
		// remains 0.
		assertTrue(checked(refused, R.id.alarmClose) && !checked(refused, R.id.alarmOpen));
		assertFalse(refused.isFinishing());
		assertEquals(0, storedAlarm());
	}

	@Test
	public void anAlarmIsNotifiedAndOpeningItShowsTheChannel() throws Exception {
		// The service gets the intent the login started, plus a first start command with id 1.
		push = Robolectric.buildService(PushService.class, logIn()).create().startCommand(0, 1);
		SydeFenAdd add = tap(R.id.alarmOpen);
		Phone.waitFor(add::isFinishing, 20000);
		// An alarm for channel 2 of this UID; the notification is titled with the camera's name.
		WebStub.alarm(UID, 2);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Phone.waitFor(() -> shadowOf(manager).size() == 1, 20000);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Gate", notification.extras.getString(Notification.EXTRA_TITLE));

		shadowOf(app).clearStartedServices();
		// Opening the notification starts the service. That intent goes to the same service as
		// start 2, which finishes MainActivity and starts a new one.
		notification.contentIntent.send();
		push.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		Phone.waitFor(main::isFinishing, 5000);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Window focus is delivered by hand after setup; the test then waits up to 30000 ms for
		// channel 2 to play.
		main.onWindowFocusChanged(true);
		Phone.waitFor(() -> playing(main, 2) == 1, 30000);
	}

	@Test
	public void anAlarmForAChannelAlreadyShownFocusesItsView() {
		// A camera named dvr is stored on the stub's port.
		Phone.storeCamera("dvr", camera.getPort(), "secret", 4);
		Intent alarm = new Intent(app, MainActivity.class).putExtra("comefrom", "alarm").putExtra("recordName", "dvr")
				.putExtra("channel", "1");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(alarm)).setup();
		main = controller.get();
		main.onWindowFocusChanged(true);
		AllViewSet views = main.findViewById(R.id.view_set);
		Phone.waitFor(() -> playing(main, 1) == 1, 30000);
		// After the alarm, the focused view is the one playing channel 1.
		EyeVideoView alarmed = views.getFoceVideo();

		// channel 0 tapped plays in the next cell, and the user picks that view
		((ViewGroup) main.findViewById(R.id.frameshow_ptz_layout_channels)).getChildAt(0)
				.findViewById(R.id.frameshow_ptz_layout_channel_ck).performClick();
		Phone.waitFor(() -> playing(main, 0) == 1, 30000);
		EyeVideoView other = other(views, alarmed);
		// A down and an up at 5,5 tap the other view and make it the focused one.
		other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertSame(other, views.getFoceVideo());
		// the focus back from a dialog keeps the user's choice
		main.onWindowFocusChanged(true);
		assertSame(other, views.getFoceVideo());

		// The same alarm again refocuses the alarmed view without starting another stream, so two
		// idents remain.
		controller.newIntent(alarm);
		main.onWindowFocusChanged(true);
		assertSame(alarmed, views.getFoceVideo());
		assertEquals(2, views.getAllPlayIdent().size());
	}

	private static EyeVideoView other(ViewGroup grid, EyeVideoView alarmed) {
		// The loop has no end condition, so call it only while a running view other than alarmed
		// exists, as after channel 0 starts.
		for (int i = 0;; i++) {
			EyeVideoView view = (EyeVideoView) grid.getChildAt(i);
			if (view != alarmed && view.isRunning())
				return view;
		}
	}
}
