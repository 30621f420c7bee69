package com.pritevo.def;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pritevo.neteye.R;
import com.pritevo.neteye.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.video.h264.GlobalUtil;

import common.setting.EditorKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat sign-in against the SDK and API stand-ins, and the public address that ConnectionChangeReceiver looks up. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WeChatTest {
	Context app;

	@Before
	public void setUp() throws Exception {
		app = Phone.reset();
		// Cleared so that publicAddress starts with no address; WebStub.start below empties its
		// own tables and puts the default address page back.
		GlobalUtil.LocalHost = null;
		WebStub.start();
	}

	@After
	public void tearDown() {
		WebStub.stop();
	}

	@Test
	public void logInWithWeChat() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_reg_wx).performClick();
		WXEntryActivity entry = Phone.next(login, WXEntryActivity.class);
		Phone.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null, 10000);
		LoginActivity back = Phone.next(entry, LoginActivity.class);
		assertEquals("wechat", back.getIntent().getStringExtra("from"));
		Phone.waitFor(back::isFinishing, 10000);
		Phone.next(back, MainActivity.class);
		assertTrue(GlobalUtil.hasLogin);
		// The account is keyed by the openid itself, because /sign3.php creates the account on
		// first use and answers with the openid as ua.
		assertEquals(WebStub.WX_OPENID, EditorKey.USERACCOUNT);
		assertTrue(WebStub.accounts.containsKey(WebStub.WX_OPENID));
	}

	// a cancelled answer of the WeChat app, then a code the WeChat API refuses
	@Test
	public void refusedWeChat() {
		// The first answer takes handleIntent's non-OK branch, a plain BaseResp with errCode -2.
		// The second becomes a SendAuth.Resp whose code issuedCodes never held, so
		// /sns/oauth2/access_token answers with errcode 40029.
		Intent cancelled = new Intent(app, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
		Intent unknown = new Intent(app, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK)
				.putExtra(WXAPIFactory.EXTRA_STATE, "wechat_sdk_neye").putExtra(WXAPIFactory.EXTRA_TOKEN, "codeNeverIssued");
		for (Intent answer : new Intent[] { cancelled, unknown }) {
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
			Phone.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null, 10000);
			LoginActivity back = Phone.next(entry, LoginActivity.class);
			// The default is true, so the assertion holds only if auth_code is present and false.
			assertFalse(back.getIntent().getBooleanExtra("auth_code", true));
			// No further activity is started, so neither failure goes on to MainActivity.
			assertNull(shadowOf(back).getNextStartedActivity());
		}
		// Both failures must stop before the user-info lookup and before the server sign-in.
		assertFalse(WebStub.requests.contains("/sns/userinfo"));
		assertFalse(WebStub.requests.contains("/sign3.php"));
		assertFalse(GlobalUtil.hasLogin);
	}

	@Test
	public void publicAddress() throws Exception {
		// a page with no address: each of the ten tries ends, and the next connection looks again
		WebStub.addressPage = "<html>[%s.x] [from</html>";
		wifi(NetworkInfo.State.CONNECTED);
		Phone.waitFor(() -> WebStub.requests.size() == 10, 10000);
		// Gives the last try time to finish after its request was logged, so that a late
		// assignment of LocalHost would still be caught.
		Thread.sleep(300);
		assertNull(GlobalUtil.LocalHost);
		WebStub.addressPage = "<html>Your IP: [%s]</html>";
		wifi(NetworkInfo.State.CONNECTED);
		Phone.waitFor(() -> "127.0.0.1".equals(GlobalUtil.LocalHost), 10000);
		wifi(NetworkInfo.State.DISCONNECTED);
		// No wait is needed here: wifi() has already idled the main looper, so the disconnect has
		// been handled.
		assertNull(GlobalUtil.LocalHost);
	}

	// sets the Wi-Fi state and broadcasts the change, as the system does
	private void wifi(NetworkInfo.State state) {
		// State and DetailedState share the names CONNECTED and DISCONNECTED, the two states this
		// test uses, so valueOf maps one to the other.
		NetworkInfo.DetailedState detail = NetworkInfo.DetailedState.valueOf(state.name());
		NetworkInfo info = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the queued broadcast on the main looper now, so receivers have handled the
		// change before wifi() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
