// Stand-in for the WeChat open SDK: the app's handle on WeChat, from WXAPIFactory.createWXAPI.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
