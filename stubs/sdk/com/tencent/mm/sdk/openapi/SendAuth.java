// Plain stand-in for the WeChat open SDK: the sign-in request and its answer, whose token is the
// code that the WeChat API trades for an access token.
package com.tencent.mm.sdk.openapi;

public final class SendAuth {

	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		public String token;
		public String state;
	}
}
