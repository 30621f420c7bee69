/*
 * Exercises the account features through real activities under Robolectric while WebStub answers
 * the app's HTTP requests. Each test starts from Phone.reset and a fresh WebStub, seeds accounts
 * and cameras with WebStub.account, then types and clicks by view id. Results are read in three
 * places: WebStub's recorded request paths and account data, the "sharefile" preferences, and
 * EyeDeviceManager, whose memory and store local() compares. Answers come after the click, so
 * checks go through Phone.waitFor and the dialog and toast helpers, each with a time limit.
 */
package com.pritevo.def;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pritevo.neteye.R;
import com.sydefen.comm.MyHttp;
import com.video.h264.GlobalUtil;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.setting.EditorKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.CameraStub;
import stub.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration, login, password, cameras on the account, logout and push registration against WebStub. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	static final String MAIL = "ann@example.com";
	/**
	 * Seven characters, inside the 5 to 20 length that verificationCodes shows the check uses.
	 */
	static final String PASSWORD = "secret1";
	Context app;

	@Before
	public void setUp() throws Exception {
		// Phone.reset supplies the context that every helper here reads strings and preferences
		// from.
		app = Phone.reset();
		WebStub.start();
	}

	@After
	public void tearDown() {
		WebStub.stop();
	}

	@Test
	public void register() {
		LoginActivity login = build(new Intent(app, LoginActivity.class));
		click(login, R.id.btn_reg_user);
		RegisActivity reg = Phone.next(login, RegisActivity.class);
		fill(reg, PASSWORD, PASSWORD, MAIL);
		// The dialog answers once /reg.php is done, so the stub already holds the new account.
		AlertDialog dialog = dialog();
		assertEquals(PASSWORD, WebStub.accounts.get(MAIL).password);
		ok(dialog);
		// Confirming copies the mail address to the clipboard and closes the form.
		assertEquals(MAIL, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void registerErrors() {
		WebStub.account(MAIL, PASSWORD);
		RegisActivity reg = build(new Intent(app, RegisActivity.class));
		String err = text(R.string.input_err);
		// Three characters is under the minimum of 5, so a toast appears at once and nothing is
		// sent.
		fill(reg, "abc", "abc", MAIL);
		assertEquals(err + text(R.string.ddns_passworld) + text(R.string.len_5_20), ShadowToast.getTextOfLatestToast());
		fill(reg, PASSWORD, "secret2", MAIL);
		assertEquals(err + text(R.string.diff_password), ShadowToast.getTextOfLatestToast());
		fill(reg, PASSWORD, PASSWORD, "");
		assertEquals(err + text(R.string.mailbox_null), ShadowToast.getTextOfLatestToast());
		// A space inside the address fails the mailbox check.
		fill(reg, PASSWORD, PASSWORD, "ann smith@example.org");
		assertEquals(err + text(R.string.mailbox_err), ShadowToast.getTextOfLatestToast());
		fill(reg, PASSWORD, PASSWORD, MAIL);
		assertEquals(text(R.string.mail_exist), message(dialog()));
		// Only the last, valid form reached the server; the four before it failed before any
		// request was sent.
		assertEquals(List.of("/reg.php"), WebStub.requests);
	}

	// The rules' edges that registration does not reach: spaces, the longest password, odd characters.
	@Test
	public void verificationCodes() {
		int[] len = { 5, 20 };
		// Codes as traced: -1 for a space, -2 for a length outside len, 0 when accepted; 20 digits
		// pass and 21 fail.
		assertEquals(-1, MyHttp.spaceVerification("pass word", len));
		assertEquals(0, MyHttp.spaceVerification("12345678901234567890", len));
		assertEquals(-2, MyHttp.spaceVerification("123456789012345678901", len));
		// No name before the @ gives -2; dots, a plus sign and subdomains pass.
		assertEquals(-2, MyHttp.mailBoxVerification("@example.com"));
		assertEquals(0, MyHttp.mailBoxVerification("ann.smith+cam@mail.example.com"));
	}

	@Test
	public void logIn() throws Exception {
		WebStub.account(MAIL, PASSWORD).addCamera("UID0001", "1", "Gate", "admin", "123456", "4");
		// A camera stored before login; afterwards local() shows only the account's Gate, so login
		// replaces the local list.
		EyeDeviceManager.getInstance().createDeviceInfo("Old");
		EyeDeviceManager.getInstance().saveStore("Old");
		LoginActivity login = Phone.next(build(new Intent(app, LoadingActivity.class)), LoginActivity.class);
		type(login, R.id.editText1, MAIL);
		type(login, R.id.editText2, "wrong1");
		click(login, R.id.btn_login);
		AlertDialog dialog = dialog();
		assertEquals(text(R.string.login_fail) + ":" + text(R.string.id_password_err), message(dialog));
		List<String> account = new ArrayList<String>(WebStub.requests);
		account.retainAll(List.of("/cancel.php", "/sign.php"));
		assertEquals(List.of("/cancel.php", "/sign.php"), account);
		ok(dialog);

		type(login, R.id.editText2, PASSWORD);
		// Ticking remember stores the account and password in the preferences checked below.
		click(login, R.id.cbx_remember_pwd);
		click(login, R.id.btn_login);
		Phone.waitFor(login::isFinishing, 5000);
		Phone.next(login, MainActivity.class);
		assertTrue(GlobalUtil.hasLogin);
		assertEquals(List.of("Gate"), local());
		assertEquals(MAIL, pref(EditorKey.LOGINACCOUNT));
		assertEquals(PASSWORD, pref(EditorKey.LOGINPASSWORD));

		// Cleared so the second start behaves as a fresh launch; the remembered password then logs
		// in with no typing.
		GlobalUtil.hasLogin = false;
		LoginActivity next = Phone.next(build(new Intent(app, LoadingActivity.class)), LoginActivity.class);
		Phone.waitFor(next::isFinishing, 5000);
		Phone.next(next, MainActivity.class);
		assertTrue(GlobalUtil.hasLogin);
	}

	// no answer at all: the waiting dialog goes
	@Test
	public void logInWithNoServer() {
		// Stopped before the click, so the login request finds no server; the failure toast has up
		// to 15000 ms.
		WebStub.stop();
		LoginActivity login = build(new Intent(app, LoginActivity.class));
		type(login, R.id.editText1, MAIL);
		type(login, R.id.editText2, PASSWORD);
		click(login, R.id.btn_login);
		toast(R.string.login_fail, 15000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void forgottenPassword() {
		WebStub.account(MAIL, PASSWORD);
		LoginActivity login = build(new Intent(app, LoginActivity.class));
		click(login, R.id.btn_forget_pwd);
		GetPasswordActivity get = Phone.next(login, GetPasswordActivity.class);
		type(get, R.id.getpwd_mailbox, MAIL);
		click(get, R.id.getpwd_send);
		AlertDialog dialog = dialog();
		// A known address gets getpwd_sent; after OK, an unknown one gets mail_unknown.
		assertEquals(text(R.string.getpwd_sent), message(dialog));
		ok(dialog);
		type(get, R.id.getpwd_mailbox, "bob@example.com");
		click(get, R.id.getpwd_send);
		assertEquals(text(R.string.mail_unknown), message(dialog()));
	}

	@Test
	public void cameras() throws Exception {
		WebStub.Account account = WebStub.account(MAIL, PASSWORD);
		account.addCamera("UID0001", "1", "Gate", "admin", "123456", "4");
		logInAs();
		// the channel count chosen by hand
		SydeFenAdd add = addByAddress("Yard", "10.0.0.5", 5000);
		click(add, R.id.set_chanCount_4);
		click(add, R.id.save_dele);
		Phone.waitFor(add::isFinishing, 5000);
		assertEquals(List.of("Gate", "Yard"), server(account));
		assertEquals(List.of("Gate", "Yard"), local());

		SydeFenAdd edit = open("Yard");
		// edite_dele unlocks the fields, which open locked.
		click(edit, R.id.edite_dele);
		type(edit, R.id.set_passworld, "654321");
		click(edit, R.id.save_dele);
		Phone.waitFor(edit::isFinishing, 5000);
		assertEquals(List.of("Gate", "Yard"), local());
		// local() has just reloaded the store, so this reads the saved password.
		assertEquals("654321", EyeDeviceManager.getInstance().getDeviceInfo("Yard").getPassword());

		edit = open("Yard");
		click(edit, R.id.edite_dele);
		type(edit, R.id.record_name, "Porch");
		click(edit, R.id.save_dele);
		Phone.waitFor(edit::isFinishing, 5000);
		// A rename reaches both the account and the store.
		assertEquals(List.of("Gate", "Porch"), server(account));
		assertEquals(List.of("Gate", "Porch"), local());

		SydeFenAdd delete = delete("Porch");
		Phone.waitFor(delete::isFinishing, 5000);
		assertEquals(List.of("Gate"), server(account));
		assertEquals(List.of("Gate"), local());

		// another phone removed it from the account: the server answers 2
		account.cameras.clear();
		delete = delete("Gate");
		// The failed delete shows a toast, keeps the screen open and leaves the local record.
		toast(R.string.toast_delete_fail, 5000);
		assertFalse(delete.isFinishing());
		assertEquals(List.of("Gate"), local());
	}

	// the server refuses an add and a rename: the list stays as it was, and the add can be saved again
	@Test
	public void camerasTheServerRefuses() throws Exception {
		WebStub.Account account = WebStub.account(MAIL, PASSWORD);
		account.addCamera("UID0001", "1", "Gate", "admin", "123456", "4");
		logInAs();
		// 99999999999 does not fit a port, so save stops with portError before any request, which
		// is why no wait is needed.
		SydeFenAdd add = addByAddress("Yard", "10.0.0.5", 99999999999L);
		click(add, R.id.set_chanCount_4);
		click(add, R.id.save_dele);
		assertEquals(text(R.string.portError), ShadowToast.getTextOfLatestToast());
		type(add, R.id.set_port, "5000");
		// Without the account the server refuses the add; the same screen saves once the account
		// is put back.
		WebStub.accounts.remove(MAIL);
		click(add, R.id.save_dele);
		toast(R.string.toast_add_fail, 5000);
		assertEquals(List.of("Gate"), local());
		WebStub.accounts.put(MAIL, account);
		click(add, R.id.save_dele);
		Phone.waitFor(add::isFinishing, 5000);
		assertEquals(List.of("Gate", "Yard"), local());

		// With no cameras on the account, renaming Gate is refused and both names stay.
		account.cameras.clear();
		SydeFenAdd edit = open("Gate");
		click(edit, R.id.edite_dele);
		type(edit, R.id.record_name, "Porch");
		click(edit, R.id.save_dele);
		toast(R.string.toast_edit_fail, 5000);
		assertEquals(List.of("Gate", "Yard"), local());
	}

	// the channel count on auto: the camera found goes to the account
	@Test
	public void cameraOnAutoReachesAccount() throws Exception {
		WebStub.Account account = WebStub.account(MAIL, PASSWORD);
		// A local camera with 4 channels for this user and password; it listens on
		// camera.getPort().
		CameraStub camera = new CameraStub(0, "admin", "123456", 4);
		camera.start();
		try {
			logInAs();
			SydeFenAdd add = addByAddress("Yard", "127.0.0.1", camera.getPort());
			click(add, R.id.save_dele);
			// No channel count is picked here; the success toast carries the 4 channels the camera
			// reports.
			Phone.waitFor(add::isFinishing, 20000);
			assertTrue(ShadowToast.showedToast(text(R.string.zidongchenggong) + ":4"));
			assertEquals(List.of("Yard"), server(account));
			assertEquals(List.of("Yard"), local());
		} finally {
			camera.stop();
		}
	}

	@Test
	public void logOut() throws Exception {
		WebStub.account(MAIL, PASSWORD);
		// Before any login the logout row is hidden.
		assertEquals(View.GONE, build(new Intent(app, SoftSetting.class)).findViewById(R.id.softsetting_logout).getVisibility());
		logInAs();
		SoftSetting setting = build(new Intent(app, SoftSetting.class));
		assertEquals(View.VISIBLE, setting.findViewById(R.id.softsetting_logout).getVisibility());
		// an answer that is not in the server's encoding fails the logout
		WebStub.Route quit = WebStub.routes.put("/quit.php", (query, body) -> "Error");
		try {
			click(setting, R.id.btn_logout);
			toast(R.string.toast_logout_fail, 5000);
			assertFalse(setting.isFinishing());
		} finally {
			WebStub.routes.put("/quit.php", quit);
		}
		click(setting, R.id.btn_logout);
		Phone.waitFor(setting::isFinishing, 5000);
		LoginActivity login = Phone.next(setting, LoginActivity.class);
		assertTrue(login.getIntent().getBooleanExtra("logout", false));
		// the password is remembered, yet no login follows
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(1, count("/sign.php"));
	}

	@Test
	public void pushRegistration() throws Exception {
		build(new Intent(app, LoadingActivity.class));
		// Empty strings mean not yet stored; both values appear after the first start's
		// registration.
		Phone.waitFor(() -> !pref(EditorKey.PHONERES).isEmpty() && !pref(EditorKey.REMOVEPUSH).isEmpty(), 5000);
		assertEquals("2", pref(EditorKey.PUSHLANGUAGE));
		assertEquals(1, count("/pa.php"));
		// The stub records the phone under this key; ptype and plang are the values the app sent.
		JSONObject phone = WebStub.phones.get("android/a1b2c3d4e5f60718");
		assertEquals("3|2", phone.getString("ptype") + "|" + phone.getString("plang"));
		WebStub.requests.clear();
		// A second start sends neither request, so nothing is registered again.
		build(new Intent(app, LoadingActivity.class));
		Thread.sleep(500);
		assertFalse(WebStub.requests.contains("/pi.php"));
		assertFalse(WebStub.requests.contains("/pa.php"));

		// the phone's language changed: registered again with its code, and at the next start not
		RuntimeEnvironment.setQualifiers("zh-rCN");
		build(new Intent(app, LoadingActivity.class));
		Phone.waitFor(() -> pref(EditorKey.PUSHLANGUAGE).equals("1"), 5000);
		assertEquals("1", WebStub.phones.get("android/a1b2c3d4e5f60718").getString("plang"));
		Thread.sleep(500);
		// SoftInfo's start and its language change each register once
		assertEquals(2, count("/pi.php"));
		WebStub.requests.clear();
		build(new Intent(app, LoadingActivity.class));
		Thread.sleep(500);
		assertFalse(WebStub.requests.contains("/pi.php"));
	}

	// From the start to MainActivity, the password remembered.
	private void logInAs() {
		// Waits up to 5000 ms for LoginActivity to finish before taking MainActivity from it.
		LoginActivity login = Phone.next(build(new Intent(app, LoadingActivity.class)), LoginActivity.class);
		type(login, R.id.editText1, MAIL);
		type(login, R.id.editText2, PASSWORD);
		click(login, R.id.cbx_remember_pwd);
		click(login, R.id.btn_login);
		Phone.waitFor(login::isFinishing, 5000);
		Phone.next(login, MainActivity.class);
	}

	// The add screen as MainActivity's add menu opens it, filled in for a camera by address.
	private SydeFenAdd addByAddress(String name, String server, long port) {
		// These are the extras the add menu sets; CameraListTest sees addMode 2 come from it.
		SydeFenAdd add = build(new Intent(app, SydeFenAdd.class).putExtra("comefrom", 0).putExtra("gengxin", false)
				.putExtra("addMode", 2));
		// norm_type picks the camera-by-address form.
		click(add, R.id.norm_type);
		type(add, R.id.record_name, name);
		type(add, R.id.set_server, server);
		// port is a long so that values past the int range can be typed.
		type(add, R.id.set_port, "" + port);
		return add;
	}

	// The camera screen as the camera list opens it.
	private SydeFenAdd open(String name) {
		ListActivity list = build(new Intent(app, ListActivity.class));
		ListView view = (ListView) list.findViewById(R.id.device_list);
		// Clicks every row whose item equals name, passing no view.
		for (int i = 0; i < view.getCount(); i++) {
			if (view.getItemAtPosition(i).equals(name))
				view.performItemClick(null, i, i);
		}
		return Phone.next(list, SydeFenAdd.class);
	}

	private SydeFenAdd delete(String name) {
		SydeFenAdd screen = open(name);
		click(screen, R.id.edite_dele);
		click(screen, R.id.settings_dele_btn);
		// Confirms the delete question dialog.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		return screen;
	}

	private List<String> server(WebStub.Account account) {
		// Collects each camera's devname field, which holds its name in the account's JSON
		// records.
		List<String> names = new ArrayList<String>();
		for (JSONObject camera : account.cameras)
			names.add(camera.optString("devname"));
		return names;
	}

	// The cameras in memory; the stored list must be the same.
	private List<String> local() {
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		List<String> names = new ArrayList<String>();
		for (EyeDeviceInfo device : deviceMgr.findAllAtList())
			names.add(device.getDeviceName());
		// close then loadStoreAll rebuilds the manager from storage, so after this call it holds
		// freshly loaded records.
		deviceMgr.close();
		deviceMgr.loadStoreAll();
		List<String> stored = new ArrayList<String>();
		for (EyeDeviceInfo device : deviceMgr.findAllAtList())
			stored.add(device.getDeviceName());
		assertEquals("stored", names, stored);
		return names;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T build(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start and resume. A bad class name fails
			// the test as an AssertionError, so callers need no throws clause.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void fill(RegisActivity reg, String password, String confirm, String mailbox) {
		// editText2 to editText4 are password, confirmation and mail; button1 submits.
		type(reg, R.id.editText2, password);
		type(reg, R.id.editText3, confirm);
		type(reg, R.id.editText4, mailbox);
		click(reg, R.id.button1);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	// The latest dialog once it answers: shown, and not the progress dialog.
	private static AlertDialog dialog() {
		Phone.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog too, so it is skipped while the request is pending.
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		}, 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private String text(int id) {
		return app.getString(id);
	}

	// Waits for the toast of that text.
	private void toast(int id, long ms) {
		// Checks only the latest toast's text.
		Phone.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()), ms);
	}

	private static long count(String path) {
		// Counts exact matches of the path among all recorded requests.
		return WebStub.requests.stream().filter(path::equals).count();
	}

	private String pref(String key) {
		// Missing keys read as an empty string, which the waits treat as not stored yet.
		return app.getSharedPreferences("sharefile", 0).getString(key, "");
	}
}
