// Stand-in for the WeChat open SDK: sending a message to a WeChat chat (WXSceneSession) or to the
// moments (WXSceneTimeline).
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene = WXSceneSession;
	}
}
