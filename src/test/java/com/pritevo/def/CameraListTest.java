/*
 * Drives MainActivity's add menu, the add form and the camera list with no server. Each result is
 * checked on screen, in the camera strip and in EyeDeviceManager after a simulated restart. tap
 * and back share the request field: tap records the intent the list started, and back feeds the
 * edit screen's result to the list as if it had returned, so tap must run before back. openMain,
 * store, idle and the strip helpers come from MainScreenTest.
 */
package com.pritevo.def;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pritevo.neteye.R;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.pritevo.def.MainScreenTest.idle;
import static com.pritevo.def.MainScreenTest.openMain;
import static com.pritevo.def.MainScreenTest.store;
import static com.pritevo.def.MainScreenTest.strip;
import static com.pritevo.def.MainScreenTest.stripName;
import static com.pritevo.def.MainScreenTest.visibleChildren;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a camera by address without an account, and changing or deleting it from the list. */
@RunWith(RobolectricTestRunner.class)
public class CameraListTest {

	/**
	 * The last edit intent, needed to route its result back to the list.
	 */
	private Intent request;

	@Before
	public void setUp() {
		Phone.reset();
	}

	/** The add button, "enter it by hand", then the IP type. */
	private static SydeFenAdd openAdd(MainActivity main) {
		main.findViewById(R.id.bt_frameshow_ptz_layout_add_device).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// addMode 2 is the by-hand mode that the menu item opens.
		assertEquals(2, intent.getIntExtra("addMode", 0));
		SydeFenAdd add = Robolectric.buildActivity(SydeFenAdd.class, intent).setup().get();
		add.findViewById(R.id.norm_type).performClick();
		return add;
	}

	/** Fills the fields, presses save and gives the message it shows. */
	private static String save(SydeFenAdd add, String name, String host, String port) {
		((EditText) add.findViewById(R.id.record_name)).setText(name);
		((EditText) add.findViewById(R.id.set_server)).setText(host);
		((EditText) add.findViewById(R.id.set_port)).setText(port);
		// Cleared so a toast left from an earlier save is not returned for this one.
		ShadowToast.reset();
		add.findViewById(R.id.save_dele).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static ListActivity openList(MainActivity main) {
		// tab7 of the tab strip opens the camera list.
		main.findViewById(R.id.maintab_fliptab_padui_style2).findViewById(R.id.cb_maintab_fliptab_tab7).performClick();
		return Phone.next(main, ListActivity.class);
	}

	private static List<String> names(ListActivity list) {
		ListView view = (ListView) list.findViewById(R.id.device_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getCount(); i++)
			names.add((String) view.getItemAtPosition(i));
		return names;
	}

	/** Taps a camera of the list and unlocks its fields for editing. */
	private SydeFenAdd tap(ListActivity list, int position) {
		ListView view = (ListView) list.findViewById(R.id.device_list);
		// Passes the row's own child view, as a real tap would.
		view.performItemClick(view.getChildAt(position), position, position);
		request = shadowOf(list).getNextStartedActivity();
		SydeFenAdd edit = Robolectric.buildActivity(SydeFenAdd.class, request).setup().get();
		// Asserts the locked state first, so the unlock below is shown to come from edite_dele.
		assertFalse(edit.findViewById(R.id.record_name).isEnabled());
		edit.findViewById(R.id.edite_dele).performClick();
		assertTrue(edit.findViewById(R.id.record_name).isEnabled());
		return edit;
	}

	private void back(ListActivity list, SydeFenAdd edit) {
		assertTrue(edit.isFinishing());
		shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	private static EyeDeviceInfo afterRestart(String name) {
		EyeDeviceManager mgr = EyeDeviceManager.getInstance();
		mgr.close();
		// close and loadStoreAll rebuild the manager from storage, as a restart would.
		mgr.loadStoreAll();
		return mgr.getDeviceInfo(name);
	}

	@Test
	public void addedCameraIsSavedListedAndKept() {
		MainActivity main = openMain().get();
		SydeFenAdd add = openAdd(main);
		// A channel count chosen by hand, kept as getChanTotal 4 below.
		add.findViewById(R.id.set_chanCount_4).performClick();
		assertEquals(main.getString(R.string.IDS_SAVE_RECORD), save(add, "Gate", "127.0.0.1", "1"));
		assertTrue(add.isFinishing());
		idle();
		assertEquals("Gate", stripName(main, 0));
		// The new camera is first in the strip and alone in the list.
		assertEquals("[Gate]", names(openList(main)).toString());
		EyeDeviceInfo gate = afterRestart("Gate");
		assertEquals("127.0.0.1", gate.getHost());
		assertEquals(1, gate.getPort());
		assertEquals(4, gate.getChanTotal());
		// No user was typed, so admin comes from the form's default.
		assertEquals("admin", gate.getUser());
	}

	@Test
	public void eachCheckOfSaveShowsItsMessageAndSavesNothing() {
		store("Gate", "127.0.0.1", 1, 4);
		MainActivity main = openMain().get();
		SydeFenAdd add = openAdd(main);
		add.findViewById(R.id.set_chanCount_4).performClick();
		// Each row gives name, host, port and the expected toast. The rows cover an empty name, a
		// slash in the name, an empty host, an empty port, ports 65536 and 0, a name already used,
		// and Gate's own host and port.
		String[][] cases = { { "", "127.0.0.2", "2", main.getString(R.string.IDS_Error_RecordNameNull) },
				{ "Ya/rd", "127.0.0.2", "2", main.getString(R.string.jiluerror) },
				{ "Yard", "", "2", main.getString(R.string.servernull) },
				{ "Yard", "127.0.0.2", "", main.getString(R.string.portnull) },
				{ "Yard", "127.0.0.2", "65536", main.getString(R.string.portError) },
				{ "Yard", "127.0.0.2", "0", main.getString(R.string.portError) },
				{ "Gate", "127.0.0.2", "2", main.getString(R.string.jilucfu) },
				{ "Yard", "127.0.0.1", "1", main.getString(R.string.jilucontain) } };
		for (String[] c : cases) {
			assertEquals(c[0] + " " + c[1] + ":" + c[2], c[3], save(add, c[0], c[1], c[2]));
			assertFalse(add.isFinishing());
			// Still only Gate after every refused save.
			assertEquals(1, EyeDeviceManager.getInstance().size());
		}
		assertNull(afterRestart("Yard"));
	}

	@Test
	public void listEditsRenamesAndDeletesACamera() {
		store("Gate", "127.0.0.1", 1, 4);
		MainActivity main = openMain().get();
		ListActivity list = openList(main);

		SydeFenAdd edit = tap(list, 0);
		// Same name with a new host: the record is changed in place.
		assertEquals(main.getString(R.string.IDS_SAVE_RECORD), save(edit, "Gate", "127.0.0.3", "1"));
		back(list, edit);
		assertEquals("127.0.0.3", EyeDeviceManager.getInstance().getDeviceInfo("Gate").getHost());

		edit = tap(list, 0);
		// A rename replaces Gate with Yard and keeps its 4 channels.
		assertEquals(main.getString(R.string.IDS_SAVE_RECORD), save(edit, "Yard", "127.0.0.3", "1"));
		back(list, edit);
		assertEquals("[Yard]", names(list).toString());
		idle();
		assertEquals("Yard", stripName(main, 0));
		assertNull(afterRestart("Gate"));
		assertEquals("127.0.0.3", afterRestart("Yard").getHost());
		assertEquals(4, afterRestart("Yard").getChanTotal());

		edit = tap(list, 0);
		edit.findViewById(R.id.settings_dele_btn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is deleted until the question is confirmed.
		assertEquals(1, EyeDeviceManager.getInstance().size());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// idle lets the delete finish before its toast is read.
		assertEquals(main.getString(R.string.deletesuccess), ShadowToast.getTextOfLatestToast());
		back(list, edit);
		assertEquals(0, names(list).size());
		// The main screen's strip shows no camera either.
		assertEquals(0, visibleChildren(strip(main)));
		assertNull(afterRestart("Yard"));
	}
}
