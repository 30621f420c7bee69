/*
 * Receives WeChat SDK callbacks and turns a successful sign-in into a LoginActivity launch.
 * onCreate and onNewIntent hand each incoming intent to the api, which calls onResp. An OK auth
 * response with the matching state is exchanged for an access token over HTTP, and that token plus
 * the openid then fetch the user profile, which is passed to LoginActivity. A non-OK result, a
 * JSON parse error or a rejected reply instead reopens LoginActivity with auth_code false.
 */
package com.pritevo.neteye.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pritevo.def.LoginActivity;
import com.sydefen.comm.MyHttp;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private final String TAG = WXEntryActivity.class.getSimpleName();

	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The api must exist before handleIntent runs; onNewIntent reuses this same instance.
		api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false);

		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When this activity is relaunched, the new SDK result arrives here rather than in
		// onCreate.
		api.handleIntent(intent, this);

	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "" + resp.errCode);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// only handle auth responses that carry our own request state
			if (resp instanceof SendAuth.Resp) {
				// An OK response whose state differs from this string is ignored and starts no
				// activity at all.
				if (((SendAuth.Resp) resp).state.equalsIgnoreCase("wechat_sdk_neye")) {
					SendAuth.Resp rsp = (SendAuth.Resp) resp;
					// The field named token holds the one-time code, sent as the code parameter of
					// the access_token request.
					String token = rsp.token;

					getWxAccesCodeByHttp(token);
				}
			}
			break;

		default:
			Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
			intent.putExtra("auth_code", false);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		}

	}

	private void getWxAccesCodeByHttp(String token) {
		MyHttp.MyHttpCallBack callBack = new MyHttp.MyHttpCallBack() {

			@Override
			public void onGetHttpResult(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String access_token = jsonObject.optString("access_token");
					// optString returns an empty string when the key is absent, so a reply without
					// access_token fails this length check and goes back to login.
					if (access_token!=null&&access_token.trim().length()<5) {
						startActivityToLogin();
					}else {
						getWxUserInfoByHttp(access_token, jsonObject.optString("openid"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					startActivityToLogin();
				}
			}
		};

		String url = String.format(
				"https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=%s",
				WECHAT_APP_ID, WECHAT_APP_SECRET, token, "authorization_code");

		MyHttp myHttp = new MyHttp(callBack, url, "");
		myHttp.startGet();
	}

	private void getWxUserInfoByHttp(final String access_token,final String openId) {
		MyHttp.MyHttpCallBack callBack = new MyHttp.MyHttpCallBack() {

			@Override
			public void onGetHttpResult(String result) {
				Log.d(TAG, result);
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject jsonObject =(JSONObject) jsonParser.nextValue();
					String errcode = jsonObject.optString("errcode");
					// The reply counts as failed only when errcode has two or more characters;
					// with no errcode, optString gives an empty string and the profile is
					// accepted.
					if (errcode!=null&&errcode.length()>1) {
						startActivityToLogin();
					}else {
						Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
						intent.putExtra("from", "wechat");
						// The whole profile JSON travels as a string extra, with the openid taken
						// from the token reply.
						intent.putExtra("auth_result", jsonObject.toString());
						intent.putExtra("openid", openId);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					startActivityToLogin();
				}
			}
		};
		String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", access_token,openId);
		
		MyHttp myHttp = new MyHttp(callBack, url, "");
		myHttp.startGet();
		
	}

	private void startActivityToLogin() {
		Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
		intent.putExtra("auth_code", false);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task and finishes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
