/*
 * Checks MainActivity's layout and navigation after a local login, with no stream playing. It
 * covers the grid's view count, the tab bar and the PTZ panel's repeated tabs, the add and exit
 * dialogs, and the camera strip. Cameras are put straight into EyeDeviceManager's store before the
 * activity opens, so the strip reads them on start. View-count and system settings change through
 * SoftSetting or SoftSettingDB and take effect when MainActivity regains window focus.
 */
package com.pritevo.def;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.gooclinet.adapter.SoftSettingDB;
import com.pritevo.neteye.R;
import com.ui.pack.FrameShowPTZ;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity after a local login: the grid, the tab bar, the camera strip and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		Phone.reset();
	}

	/** A camera kept in the store, as an earlier session left it. */
	static void store(String name, String host, int port, int channels) {
		// The camera is created and saved under its name but, unlike Phone.storeCamera, gets no
		// user or password.
		EyeDeviceManager mgr = EyeDeviceManager.getInstance();
		EyeDeviceInfo d = mgr.createDeviceInfo(name);
		d.setHost(host);
		d.setPort(port);
		// The count is kept as a byte, so values above 127 wrap to negative.
		d.setChanTotal((byte) channels);
		mgr.saveStore(name);
	}

	/** Login screen, "use without an account", then MainActivity with the window focus it lays out on. */
	static ActivityController<MainActivity> openMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_local_login).performClick();
		// The login screen finishes itself once it hands over to MainActivity.
		assertTrue(login.isFinishing());
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Idle runs whatever the focus change queued on the main looper before the tests read the
		// views.
		main.windowFocusChanged(true);
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE children both count as hidden.
	 */
	static int visibleChildren(ViewGroup group) {
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++)
			n += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		return n;
	}

	static ViewGroup grid(MainActivity main) {
		return (ViewGroup) main.findViewById(R.id.view_set);
	}

	static ViewGroup strip(MainActivity main) {
		return (ViewGroup) main.findViewById(R.id.frameshow_ptz_layout_devices);
	}

	static String stripName(MainActivity main, int i) {
		return ((TextView) strip(main).getChildAt(i).findViewById(R.id.frameshow_ptz_layout_device_tv)).getText().toString();
	}

	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * -1 is the default returned when the extra is absent, so a comefrom of -1 expects no extra.
	 */
	private static void expectStarted(MainActivity main, Class<?> type, int comefrom) {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(comefrom, intent.getIntExtra("comefrom", -1));
	}

	@Test
	public void localLoginOpensGridTabsAndStrip() {
		store("Gate", "127.0.0.1", 1, 4);
		MainActivity main = openMain().get();
		ViewGroup grid = grid(main);
		// The grid holds 16 views and hides those beyond the chosen count; with Phone.reset's 4
		// views that is 2x2, each view half the grid wide.
		assertEquals(16, grid.getChildCount());
		assertEquals(SoftSettingDB.getViewNums(), visibleChildren(grid));
		assertTrue(grid.getWidth() > 0);
		assertEquals(grid.getWidth() / 2, grid.getChildAt(0).getWidth());
		View tabs = main.findViewById(R.id.maintab_fliptab_padui_style2);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertTrue(tabs.findViewById(R.id.cb_maintab_fliptab_tab10) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.midle).getVisibility());
		// Only the one stored camera has a strip row showing.
		assertEquals(1, visibleChildren(strip(main)));
		assertEquals("Gate", stripName(main, 0));
	}

	@Test
	public void tabsMorePageBackKeyAndAddButton() {
		MainActivity main = openMain().get();
		View tabs = main.findViewById(R.id.maintab_fliptab_padui_style2);
		FrameShowPTZ ptz = (FrameShowPTZ) main.findViewById(R.id.midle);
		// Parallel arrays: each tab id, the activity it starts and its comefrom extra share a
		// position.
		int[] tabIds = { R.id.cb_maintab_fliptab_tab0, R.id.cb_maintab_fliptab_tab2, R.id.cb_maintab_fliptab_tab7,
				R.id.cb_maintab_fliptab_tab8, R.id.cb_maintab_fliptab_tab9 };
		Class<?>[] targets = { ListActivity.class, FileManagerActivity.class, ListActivity.class, SoftSetting.class,
				HelpAndFeedbackActivity.class };
		int[] comefrom = { 3, -1, 5, -1, -1 };
		for (int i = 0; i < tabIds.length; i++) {
			tabs.findViewById(tabIds[i]).performClick();
			expectStarted(main, targets[i], comefrom[i]);
		}

		CheckBox ptzTab = (CheckBox) tabs.findViewById(R.id.cb_maintab_fliptab_tab1);
		CheckBox moreTab = (CheckBox) tabs.findViewById(R.id.cb_maintab_fliptab_tab10);
		// The PTZ and more tabs act as a pair: checking more unchecks PTZ and switches the panel
		// to its more page.
		ptzTab.performClick();
		assertTrue(ptz.isPTZ_ControllerShow());
		assertTrue(ptzTab.isChecked());
		moreTab.performClick();
		assertTrue(ptz.isMoreTabShow());
		assertFalse(ptzTab.isChecked());
		assertTrue(moreTab.isChecked());
		// The more page repeats the same five tabs inside the PTZ panel; driven by touch events
		// here, they start the same activities with the same extras.
		for (int i = 0; i < tabIds.length; i++) {
			touch(ptz.findViewById(tabIds[i]));
			expectStarted(main, targets[i], comefrom[i]);
		}

		// The add button offers a list whose items are the add_type_arr resource.
		ptz.findViewById(R.id.bt_frameshow_ptz_layout_add_device).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(main.getResources().getStringArray(R.array.add_type_arr), shadowOf(add).getItems());
		add.dismiss();

		// Back does not finish at once: it asks with the IDS_Out title first, and only the
		// positive button finishes.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(main.getString(R.string.IDS_Out), shadowOf(ask).getTitle().toString());
		assertFalse(main.isFinishing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void nineViewsChosenInSettingsShowInTheGrid() {
		ActivityController<MainActivity> main = openMain();
		// Tab 8 starts SoftSetting; main is paused to mirror the real hand-over.
		main.get().findViewById(R.id.maintab_fliptab_padui_style2).findViewById(R.id.cb_maintab_fliptab_tab8).performClick();
		main.pause();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<SoftSetting> settings = Robolectric.buildActivity(SoftSetting.class, intent).setup();
		SoftSetting s = settings.get();
		((Spinner) s.findViewById(R.id.spinner1)).setSelection(2);
		((Spinner) s.findViewById(R.id.spinner2)).setSelection(1);
		((Spinner) s.findViewById(R.id.spinner3)).setSelection(1);
		((Spinner) s.findViewById(R.id.spinner4)).setSelection(0);
		idle();
		// After settings pauses, resuming main with focus makes the grid take up the new view
		// count.
		settings.pause();
		main.resume().windowFocusChanged(true);
		idle();
		assertEquals(9, visibleChildren(grid(main.get())));
		// The spinner choices turn the reset flags { false, true, false, false, true } into the
		// ones asserted here.
		assertArrayEquals(new boolean[] { false, false, false, true, false }, SoftSettingDB.getParam_System());
	}

	// full screen in nine views, then sixteen: a touch drags a view again
	@Test
	public void sixteenViewsAfterAFullScreenNineDragAView() {
		// Saved before openMain, so the grid starts with nine views.
		SoftSettingDB.saveViewNums(9);
		ActivityController<MainActivity> main = openMain();
		ViewGroup grid = grid(main.get());
		View full = grid.getChildAt(0), other = grid.getChildAt(1);
		// Two taps on one view make it fill the grid's width.
		touch(full);
		touch(full);
		assertEquals(grid.getWidth(), full.getWidth());
		SoftSettingDB.saveViewNums(16);
		// Focus again makes the grid take up sixteen views while that view is still full screen.
		main.windowFocusChanged(true);
		// A down on another view moves it to the last child slot, the one drawn on top, as a drag
		// begins.
		other.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertSame(other, grid.getChildAt(grid.getChildCount() - 1));
	}

	// a strip row handed to another camera takes that camera's art: the multi-channel one's
	@Test
	public void aStripRowShowsTheArtOfItsCamera() {
		// Porch, stored first, takes row 0; it has no channels while Gate has four.
		store("Porch", "127.0.0.1", 2, 0);
		store("Gate", "127.0.0.1", 1, 4);
		MainActivity main = openMain().get();
		EyeDeviceManager mgr = EyeDeviceManager.getInstance();
		// Waits until both cameras report status 0, so their status updates have landed before
		// Porch is removed.
		Phone.waitFor(() -> mgr.getDeviceInfo("Porch").getStatus() == 0 && mgr.getDeviceInfo("Gate").getStatus() == 0, 20000);
		mgr.removeDeviceInfo("Porch");
		// Rebuilding the list hands row 0 to Gate, whose check box must now carry the
		// frameshow_ptz_layout_device_bg_dvroffline background.
		main.updataDeviceList();
		View row = strip(main).getChildAt(0).findViewById(R.id.frameshow_ptz_layout_device_ck);
		assertEquals(R.drawable.frameshow_ptz_layout_device_bg_dvroffline, shadowOf(row.getBackground()).getCreatedFromResId());
	}

	@Test
	public void tappingACameraShowsOneRowPerChannel() {
		store("Gate", "127.0.0.1", 1, 4);
		store("Porch", "127.0.0.1", 2, 0);
		MainActivity main = openMain().get();
		ViewGroup channels = (ViewGroup) main.findViewById(R.id.frameshow_ptz_layout_channels);
		// Row 1 is Porch, stored with 0 channels, yet one channel row shows; Gate's four channels
		// give four rows.
		strip(main).getChildAt(1).findViewById(R.id.frameshow_ptz_layout_device_ck).performClick();
		assertEquals(1, visibleChildren(channels));
		strip(main).getChildAt(0).findViewById(R.id.frameshow_ptz_layout_device_ck).performClick();
		assertEquals(4, visibleChildren(channels));
	}
}
