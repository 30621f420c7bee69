// Plain stand-in for the WeChat open SDK: the receiver of what the WeChat app sends back.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
