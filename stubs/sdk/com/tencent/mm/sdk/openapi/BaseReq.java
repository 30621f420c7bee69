// Plain stand-in for the WeChat open SDK: a request sent to the WeChat app.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
