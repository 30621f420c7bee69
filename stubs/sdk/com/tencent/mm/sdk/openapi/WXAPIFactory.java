// Plain stand-in for the WeChat open SDK: makes the API object, which acts as if the WeChat app
// were installed. A sign-in request is answered at once, as the app would after the user agrees:
// the caller's <package>.wxapi.WXEntryActivity is started with errCode 0, the request's state
// and a fresh code as token, which it records in issuedCodes for the WeChat API stand-in to trade;
// handleIntent turns that intent back into the answer.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WXAPIFactory {

	// The extras of the answer intent; a test may build one with another errCode.
	public static final String EXTRA_ERRCODE = "_wxapi_errcode";
	public static final String EXTRA_STATE = "_wxapi_state";
	public static final String EXTRA_TOKEN = "_wxapi_token";

	// the codes handed out and not yet traded
	public static final Set<String> issuedCodes = ConcurrentHashMap.newKeySet();

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here; the SDK uses it to decide whether to verify the WeChat app's
	 * signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// The SDK passes other request types to the WeChat app as well; here they return
				// false.
				if (!(req instanceof SendAuth.Req))
					return false;
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
				intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
				String code = "code" + UUID.randomUUID().toString().replace("-", "");
				issuedCodes.add(code);
				intent.putExtra(EXTRA_TOKEN, code);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE))
					return false;
				int errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
				BaseResp resp;
				if (errCode == BaseResp.ErrCode.ERR_OK) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.state = intent.getStringExtra(EXTRA_STATE);
					auth.token = intent.getStringExtra(EXTRA_TOKEN);
					resp = auth;
				} else
					resp = new BaseResp();
				resp.errCode = errCode;
				handler.onResp(resp);
				return true;
			}
		};
	}
}
