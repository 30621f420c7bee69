// Plain stand-in for the WeChat open SDK: an answer of the WeChat app, with its error code.
package com.tencent.mm.sdk.openapi;

public class BaseResp {

	public int errCode;

	/**
	 * The SDK's ErrCode also defines ERR_COMM, ERR_SENT_FAILED and ERR_UNSUPPORT, which are absent
	 * here.
	 */
	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}
}
